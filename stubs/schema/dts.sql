-- Tables of the stand-in host's data-transfer service (DTS): each config's snapshot as last synced,
-- the sync log, and the documents of the full-text regions (the stand-in's document store).
CREATE TABLE IF NOT EXISTS t_dts_syncconfigsnapshot (fid BIGINT PRIMARY KEY, fentitynumber VARCHAR(200), fbusinesstype VARCHAR(100),
  fdestinationtype VARCHAR(100), fregion VARCHAR(2000), fenable CHAR(1), fentityfields VARCHAR(2000), ftimingsequence VARCHAR(200),
  fmappingrule VARCHAR(2000), fstatus VARCHAR(20), fmessage VARCHAR(2000), fsynctime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_dts_synclog (fid BIGINT PRIMARY KEY, faccountid VARCHAR(50), fentitynumber VARCHAR(200),
  fbusinesstype VARCHAR(100), fdestinationtype VARCHAR(100), fregion VARCHAR(2000), fstatus VARCHAR(20), ftimestap VARCHAR(30),
  ftime TIMESTAMP, fexception VARCHAR(2000), foptype VARCHAR(20), flogtype VARCHAR(20), fcount INT, fdelay BIGINT);
CREATE TABLE IF NOT EXISTS t_dts_fulltext_doc (fregion VARCHAR(200), fentitynumber VARCHAR(200), fpk VARCHAR(100), fdoc CLOB);
