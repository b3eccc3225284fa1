// Stand-in of the host platform's class kd.bos.orm.datasync.agent.DataSyncConfigCache: the data-sync
// engine's cache of its configs and of the tables each entity syncs.
package kd.bos.orm.datasync.agent;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Journal;
import kd.bos.standin.Metadata;

public class DataSyncConfigCache {
    private static final DataSyncConfigCache INSTANCE = new DataSyncConfigCache();

    public static DataSyncConfigCache get() {
        return INSTANCE;
    }

    public void removeCache() {
        Journal.add("data sync config cache cleared");
    }

    /** The tables of the entity's metadata: its table and its entries' tables, each related by fid. */
    public Set<TableInfo> getDefaultTableInfosForPlugin(String entityNumber) {
        Set<TableInfo> set = new LinkedHashSet<>();
        if (!Metadata.exists(entityNumber)) {
            return set;
        }
        MainEntityType type = Metadata.get(entityNumber).entityType;
        set.add(new TableInfo(type.getAlias(), type.getPrimaryKey().getAlias()));
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                set.add(new TableInfo(((EntryProp) p).getItemType().getAlias(), "fid"));
            }
        }
        return set;
    }

    /** The tables the entity syncs: its configured ones, else its default ones. */
    public Set<TableInfo> getEntityTableInfos(String entityNumber) {
        Set<TableInfo> configured = RelationTablesCache.get().getRelationTables(entityNumber);
        return configured.isEmpty() ? getDefaultTableInfosForPlugin(entityNumber) : configured;
    }
}
