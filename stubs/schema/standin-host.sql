-- The stand-in host's own tables that no entity describes.
-- The log store (Elasticsearch in the platform): one row a document, by index name.
CREATE TABLE IF NOT EXISTS t_standin_logstore (findex VARCHAR(200) NOT NULL, fdoc CLOB);
