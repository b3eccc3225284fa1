// Stand-in of the host platform's class kd.bos.orm.datasync.agent.DataSyncAgent: the data-sync
// engine's view of its configs (data_sync_config).
package kd.bos.orm.datasync.agent;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DataSyncAgent {
    /** Whether queries of the entity may go to the search engine: an enabled full-text sync config exists. */
    public static boolean isQueryEnable(String entityName) {
        return entityName != null && !Store.load("data_sync_config", new QFilter[]{new QFilter("entitynumber", "=", entityName),
                new QFilter("destinationtype", "=", "fulltext"), new QFilter("enable", "=", true)}, null).isEmpty();
    }
}
