// Stand-in of the host platform's class kd.bos.archive.task.config.BaseConfiguration: what an archive task
// works on: its rule, the entity's tables and route, and the archive route it moves rows to.
package kd.bos.archive.task.config;

import java.util.List;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BaseConfiguration {
    private final ArchiveTaskEntity task;
    private final MainEntityType entityType;
    private final List<String> entryTables;
    private final DBRoute fromRoute;
    private final DBRoute archiveRoute;
    private final ConfigEntity configEntity;

    public BaseConfiguration(ArchiveTaskEntity task, MainEntityType entityType, List<String> entryTables, DBRoute fromRoute,
            DBRoute archiveRoute, ConfigEntity configEntity) {
        this.task = task;
        this.entityType = entityType;
        this.entryTables = entryTables;
        this.fromRoute = fromRoute;
        this.archiveRoute = archiveRoute;
        this.configEntity = configEntity;
    }

    public ArchiveTaskEntity getTask() {
        return task;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public String getMainTable() {
        return entityType.getAlias();
    }

    public List<String> getEntryTables() {
        return entryTables;
    }

    public DBRoute getFromRoute() {
        return fromRoute;
    }

    /** The route rows are moved or copied to; null for a clean. */
    public DBRoute getArchiveRoute() {
        return archiveRoute;
    }

    public ConfigEntity getConfigEntity() {
        return configEntity;
    }

    /** The rule of a task: its number, its condition as a filter (null for all rows) and the suffix of its tables. */
    public static class ConfigEntity {
        private final long id;
        private final String number;
        private final QFilter condition;

        public ConfigEntity(long id, String number, QFilter condition) {
            this.id = id;
            this.number = number;
            this.condition = condition;
        }

        public String getNumber() {
            return number;
        }

        public QFilter getCondition() {
            return condition;
        }

        public String getSuffix() {
            return String.valueOf(id);
        }
    }
}
