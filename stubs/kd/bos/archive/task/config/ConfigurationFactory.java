// Stand-in of the host platform's class kd.bos.archive.task.config.ConfigurationFactory: builds a task's
// configuration from its rule (bos_cbs_archi_config; a sync task's as bos_cbs_archi_sync) and the entity's
// metadata. An archive rule moves rows to the route of its database (group.database); a sync rule, which has
// no group, copies them to the route "sync_" + its target type.
package kd.bos.archive.task.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Store;

public class ConfigurationFactory {
    public static BaseConfiguration createConfig(ArchiveTaskEntity task) {
        DynamicObject config = Store.loadSingle(task.getConfigid(),
                task.getTasktype() == ArchiveTaskTypeEnum.DATASYNC ? "bos_cbs_archi_sync" : "bos_cbs_archi_config");
        if (config == null) {
            throw new IllegalStateException("归档规则不存在：" + task.getConfigid());
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(task.getEntitynumber());
        List<String> entryTables = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                entryTables.add(((EntryProp) p).getItemType().getAlias());
            }
        }
        DBRoute from = DBRoute.of(type.getDBRouteKey() == null ? "basedata" : type.getDBRouteKey());
        String archiveKey = null;
        if (task.getTasktype() != ArchiveTaskTypeEnum.DATACLEAN) {
            if (task.getTasktype() == ArchiveTaskTypeEnum.DATASYNC) {
                archiveKey = "sync_" + config.getString("target_type");
            } else {
                DynamicObject database = config.getDynamicObject("group");
                archiveKey = database == null ? null : database.getString("database");
            }
            if (archiveKey == null) {
                throw new IllegalStateException("归档规则" + config.getString("number") + "未配置归档库。");
            }
            TableManager.get().registerArchiveRoute(archiveKey);
        }
        BaseConfiguration.ConfigEntity rule = new BaseConfiguration.ConfigEntity(task.getConfigid(), config.getString("number"),
                ArchiveCondition.toFilter(task.getEntitynumber(), config.getString("condition")));
        return new BaseConfiguration(task, type, entryTables, from, archiveKey == null ? null : DBRoute.of(archiveKey), rule);
    }
}
