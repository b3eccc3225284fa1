/*
 * Drops a mapping table on the given route if it exists, then sets the clean status of one row in
 * the query table to "2". The row is matched on fid, using the primary key value. call returns
 * true only when that update changes at least one row. It returns false when no row matches or
 * when either statement throws; the exception is logged.
 */
package kd.bos.cbs.plugin.archive.common.thread;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ArchiveDropBakTableCallable implements Callable<Boolean> {
    private static Log logger = LogFactory.getLog("ArchiveDropBakTableCallable");
    private final static String dropSql = "IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') DROP TABLE %s";
    private final static String updateSql = "update %s set fcleanstatus = ? where fid = ?";
    private final DBRoute dbRoute;
    private final String queryTable;
    private final long primaryKeyValue;
    private final String mapTableName;

    public ArchiveDropBakTableCallable(DBRoute dbRoute, String queryTable, long primaryKeyValue, String mapTableName) {
        this.dbRoute = dbRoute;
        this.queryTable = queryTable;
        this.primaryKeyValue = primaryKeyValue;
        this.mapTableName = mapTableName;
    }

    @Override
    public Boolean call() {
        try {
            // The drop runs first, so an exception from it skips the status update and the row
            // keeps its old clean status.
            DB.execute(dbRoute, String.format(dropSql, mapTableName, mapTableName));
            int update = DB.update(dbRoute, String.format(updateSql, queryTable), new Object[]{"2", primaryKeyValue});
            if (update > 0) {
                return true;
            }
        } catch (Exception e) {
            logger.error("Archive drop table fail:" + e.getMessage(), e);
        }
        return false;
    }
}
