// Stand-in of the host platform's class kd.bos.fulltext.custsync.FullTextCustSyncQueryImpl: whether an
// entity has an enabled custom full-text sync config (table T_FULLTEXT_CUSTSYNC), cached by entity.
package kd.bos.fulltext.custsync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Journal;

public class FullTextCustSyncQueryImpl {
    private static final Map<String, Boolean> CONFIGS = new ConcurrentHashMap<>();

    public static void removeCache(String entityName) {
        if (entityName != null) {
            CONFIGS.remove(entityName);
        }
        Journal.add("fulltext cache evicted " + entityName);
    }

    public boolean isConfigFullText(String entityName) {
        if (entityName == null) {
            return false;
        }
        Boolean cached = CONFIGS.get(entityName);
        if (cached != null) {
            return cached;
        }
        if (!DB.exitsTable(DBRoute.basedata, "T_FULLTEXT_CUSTSYNC")) {
            return false;
        }
        boolean enabled = DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM T_FULLTEXT_CUSTSYNC WHERE FENTITYNAME = ? AND FISENABLE = ?",
                new Object[]{entityName, "1"}, rs -> rs.next() && rs.getInt(1) > 0);
        CONFIGS.put(entityName, enabled);
        return enabled;
    }
}
