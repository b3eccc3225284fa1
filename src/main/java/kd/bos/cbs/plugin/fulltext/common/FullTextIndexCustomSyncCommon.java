/*
 * Holds operation, field and display keys for the full-text index custom sync pages, plus one
 * helper that evicts a cached entry for an index record. The helper loads the bos_fulltext_index
 * row by primary key, takes the number of its referenced entity and passes that number to
 * FullTextCustSyncQueryImpl.removeCache.
 */
package kd.bos.cbs.plugin.fulltext.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fulltext.custsync.FullTextCustSyncQueryImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class FullTextIndexCustomSyncCommon {
    /**
     * The constructor is private because the class exposes only constants and a static method.
     */
    private FullTextIndexCustomSyncCommon() {
    }

    public static final String OPR_KEY_SAVE = "save";
    public static final String OPR_KEY_DELETE = "delete";
    public static final String OPR_KEY_ENABLE = "enable";
    public static final String OPR_KEY_DISABLE = "disable";
    public static final String KEY_ENTRY = "entryentity";
    public static final String KEY_ENTITY_NAME = "entityname";
    public static final String KEY_ENTITY_DISPLAY_NAME = "entitydisplayname";
    public static final String KEY_INDEX_NAME = "indexname";
    public static final String KEY_TABLE_NAME = "tablename";
    public static final String KEY_PROPERTY_NAME = "propertyname";
    public static final String KEY_ES_FIELD_NAME = "esfieldname";
    public static final String KEY_FIELD_TYPE = "fieldtype";
    public static final String KEY_PROPERTY_DISPLAY_NAME = "propertydisplayname";
    public static final String KEY_IS_FIELD_ENABLE = "isfieldenable";
    public static final String KEY_IS_PK = "ispk";
    public static final String KEY_FILTER_NAME = "filtername";
    public static final String KEY_FILTER_VALUE = "filtervalue";
    public static final String KEY_INDEX_TYPE = "indextype";
    public static final String KEY_IS_ENABLE = "isenable";
    public static final String FIELD_TABLE_NAME = "_tableName";
    public static final String FIELD_IS_PRIMARY_KEY = "_isPrimaryKey";
    public static final String DISPLAY_NAME_PRIMARY_KEY = "PK";

    public static void removeCacheByEntityName(Object pkId) {
        ORM orm = ORM.create();
        QFilter q = new QFilter("id", "=", pkId);
        QFilter[] filters = new QFilter[]{q};
        // queryOne returns null when no row matches the id, and in that case nothing is evicted.
        DynamicObject dynamicObject = orm.queryOne("bos_fulltext_index", filters);
        if (dynamicObject != null) {
            // entityname is a reference property, so the cache key is the referenced object's
            // number, not the index id.
            String entityName = (String) dynamicObject.getDynamicObject("entityname").get("number");
            FullTextCustSyncQueryImpl.removeCache(entityName);
        }
    }
}
