package kd.bos.cbs.plugin.archive.common.util;

import java.util.List;
import java.util.Objects;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.query.impl.BaseData;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArchiveBillConfigUtils implements ArchiveConstant {
    private ArchiveBillConfigUtils() {
    }

    /**
     * Verify that there is a form configuration.
     *
     * @param entityNumber bill number
     * @return boolean
     */
    public static boolean existsArchiveConfig(String entityNumber) {
        QFilter numberFilter = new QFilter("number", "=", entityNumber);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_cbs_archi_config", "id", new QFilter[]{numberFilter});
        return dynamicObjects != null && dynamicObjects.length > 0;
    }

    /**
     * Verify that there is a form configuration and that it is enabled.
     *
     * @param entityNumber bill number
     * @return boolean
     */
    public static boolean existsAndEnableArchiveConfig(String entityNumber) {
        QFilter numberFilter = new QFilter("number", "=", entityNumber);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_cbs_archi_config",
                "id", new QFilter[]{numberFilter, enableFilter});
        return dynamicObjects != null && dynamicObjects.length > 0;
    }

    /**
     * Recursively find the master document
     *
     * @param parentPkValue the id of parent bill
     * @return the root bill of the cascade
     */
    public static DynamicObject getCascadeRootBill(Long parentPkValue) {
        // Throws if the id has no cascade record, since the loaded object is dereferenced without
        // a null check.
        DynamicObject parentBill = BusinessDataServiceHelper.loadSingle(parentPkValue, "bos_cbs_archi_cascade");
        DynamicObject parentParentBill = parentBill.getDynamicObject("parent");
        if (Objects.isNull(parentParentBill)) {
            return parentBill;
        }
        // Recurses once per ancestor level; a cycle in the parent links would never end.
        return getCascadeRootBill((Long) parentParentBill.getPkValue());
    }

    /**
     * Verify that the entity has an $apk table
     *
     * @param entityNumber entity number
     * @return boolean
     */
    public static boolean existsApkTable(String entityNumber) {
        IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
        String dbRouteKey = dataEntityType.getDBRouteKey();
        // The check uses the entity's own route, so the "$apk" table is looked for in the same
        // database as the main table.
        return DB.exitsTable(DBRoute.of(dbRouteKey), dataEntityType.getAlias() + "$apk");
    }

    /**
     * Return basedata value
     *
     * @param model model
     * @param fieldName field name
     * @return BaseData
     */
    public static BaseData getBaseData(IDataModel model, String fieldName) {
        // The field must be a basedata field; returns null when it is empty.
        DynamicObject baseData = (DynamicObject) model.getValue(fieldName);
        if (Objects.nonNull(baseData)) {
            BasedataEntityType rdType = (BasedataEntityType) baseData.getDataEntityType();
            Object id = baseData.getPkValue();
            String number = baseData.getString(rdType.getNumberProperty());
            String name = baseData.getLocaleString(rdType.getNameProperty()).getLocaleValue();
            return new BaseData(id, number, name);
        }
        return null;
    }

    /**
     * Whether the bill is a sub bill
     *
     * @param number bill number
     * @return boolean
     */
    public static boolean isCascadeChildBill(String number) {
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle("bos_cbs_archi_cascade", "parent", new QFilter[]{numberFilter});
        // False both when no cascade record exists and when the record has no parent.
        return Objects.nonNull(dynamicObject) && Objects.nonNull(dynamicObject.getDynamicObject("parent"));
    }

    /**
     * Whether the bill is a master bill
     *
     * @param number bill number
     * @return boolean
     */
    public static boolean isCascadeRootBill(String number) {
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject dynamicObject =
                ORM.create().queryOne("bos_cbs_archi_cascade", new QFilter[]{numberFilter});
        // A record with no parent is the root; an unconfigured bill is neither root nor child.
        return Objects.nonNull(dynamicObject) && Objects.isNull(dynamicObject.getDynamicObject("parent"));
    }

    /**
     * Whether the bill has main/sub table configuration
     *
     * @param number bill number
     * @return boolean
     */
    public static boolean existCascadeConfig(String number) {
        QFilter numberFilter = new QFilter("number", "=", number);
        return QueryServiceHelper.exists("bos_cbs_archi_cascade", new QFilter[]{numberFilter});
    }

    /**
     * Whether the bill has index configuration
     *
     * @param number bill number
     * @return boolean
     */
    public static boolean existIndexConfig(String number) {
        QFilter numberFilter = new QFilter("number", "=", number);
        return QueryServiceHelper.exists("bos_cbs_archi_index", new QFilter[]{numberFilter});
    }

    public static void collectDataEntityType(String entityNumber, List<IDataEntityType> dataEntityTypes) {
        // The prefix match on the long number collects the bill itself and every descendant in the
        // cascade tree, appending to the caller's list.
        QFilter numberFilter = new QFilter("longnumber", "like", entityNumber + "%");
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("bos_cbs_archi_cascade", "number", new QFilter[]{numberFilter});
        // Each hit costs a metadata lookup; order follows the query result.
        for (DynamicObject dynamicObject : dynamicObjects) {
            IDataEntityType dt = ORM.create().getDataEntityType((String) dynamicObject.get("number"));
            dataEntityTypes.add(dt);
        }
    }
}
