// Stand-in of the host platform's class kd.bos.orm.query.fulltext.QMatches: decides whether a query on
// some properties of an entity goes to the search engine, and says why not.
package kd.bos.orm.query.fulltext;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QMatches {
    public static boolean recordIsESLog(Set<String> properties, String entityNumber, boolean dtsQueryEnable,
            boolean fullTextOrmEnable, boolean fullTextCustSyncEnable, StringBuilder reason, Set<String> unused) {
        if (!dtsQueryEnable && !fullTextOrmEnable && !fullTextCustSyncEnable) {
            reason.append("实体[").append(entityNumber).append("]未开启数据同步或全文检索。");
            return false;
        }
        if (!dtsQueryEnable) {
            return true;
        }
        Set<String> synced = new HashSet<>();
        for (DynamicObject config : Store.load("data_sync_config", new QFilter[]{new QFilter("entitynumber", "=", entityNumber),
                new QFilter("destinationtype", "=", "fulltext"), new QFilter("enable", "=", true)}, null)) {
            String fields = config.getString("entityfields");
            for (String field : (fields == null ? "" : fields).split(",")) {
                if (!field.trim().isEmpty()) {
                    synced.add(field.trim());
                }
            }
        }
        Set<String> missing = new TreeSet<>(properties);
        missing.removeAll(synced);
        if (!missing.isEmpty()) {
            reason.append("字段").append(missing).append("未同步到检索引擎。");
            return false;
        }
        return true;
    }
}
