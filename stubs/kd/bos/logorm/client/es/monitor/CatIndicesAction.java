// Stand-in of the host platform's class kd.bos.logorm.client.es.monitor.CatIndicesAction: lists the
// indices of the log store that match the comma-separated patterns ("*" any text), with their
// document count and size in bytes. The log store is the stand-in database's t_standin_logstore:
// one row a document, by index name.
package kd.bos.logorm.client.es.monitor;

import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logorm.datasource.es.ESDataSource;
import kd.bos.logorm.request.RequestContext;

public class CatIndicesAction {
    private final String indexName;

    public CatIndicesAction(String indexName, RequestContext context, ESDataSource dataSource, String tenantId, String accountId) {
        this.indexName = indexName;
    }

    public Object execute() {
        StringBuilder regex = new StringBuilder();
        for (String pattern : indexName.split(",")) {
            if (!pattern.trim().isEmpty()) {
                regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(pattern.trim()).replace("*", "\\E.*\\Q"));
            }
        }
        Pattern matcher = Pattern.compile(regex.toString());
        IndexInfoResponse response = new IndexInfoResponse();
        DB.query(DBRoute.of("log"), "SELECT findex, COUNT(*), SUM(OCTET_LENGTH(fdoc)) FROM t_standin_logstore GROUP BY findex ORDER BY findex", rs -> {
            while (rs.next()) {
                if (matcher.matcher(rs.getString(1)).matches()) {
                    response.getIndices().add(new IndexInfoResponse.Index(rs.getString(1), rs.getInt(2), String.valueOf(rs.getLong(3))));
                }
            }
            return null;
        });
        return response;
    }
}
