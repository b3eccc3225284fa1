/*
 * Turns base-data reference checks into readable error lines, one per referenced record. validate
 * configures the platform reference checker with the caller's include and exclude entity sets and
 * runs it against the given record ids. It then looks up each referenced record's number and pairs
 * it with a message from buildRefMessage. That message names the referencing entity and, where the
 * two matchers can map the raw table and column back to a field, that field's display name.
 */
package kd.bos.cbs.plugin.archive.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>基础资料引用校验器</p>
 */
public class BasedataRefValidator implements ArchiveConstant {
    private BasedataRefValidator() { }

    /**
     * <p>验证实体数据是否存在引用关系</p>
     * @param baseEntityTypeKey 实体类型key
     * @param objIds 实体数据主键 ID集合
     * @param ignoreRefEntityIds 过滤引用实体的实体标识ID集合
     * @param checkRefEntityIds 校验引用实体的实体标识ID集合
     * @return 验证结果错误信息列表，不存在引用关系时为空集合
     * */
    public static List<String> validate(String baseEntityTypeKey, Object[] objIds, Collection<String> ignoreRefEntityIds, Collection<String> checkRefEntityIds) {
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Null or empty filter collections leave the checker's own sets untouched.
        if (!CollectionUtils.isEmpty(ignoreRefEntityIds)) {
            checker.getIgnoreRefEntityIds().addAll(ignoreRefEntityIds);
        }
        if (!CollectionUtils.isEmpty(checkRefEntityIds)) {
            checker.getCheckRefEntityIds().addAll(checkRefEntityIds);
        }
        // Only the number and name properties are loaded into the entity type used for the check.
        BasedataEntityType entityType = (BasedataEntityType)EntityMetadataCache.getSubDataEntityType(baseEntityTypeKey, Arrays.asList("number", "name"));
        Map<Object, BaseDataCheckRefrenceResult> resultMap = checker.checkRef(entityType, objIds);
        List<String> errMsgList = new ArrayList<>();
        // A null or empty result map means nothing references the records, so an empty list is
        // returned.
        if (CollectionUtils.isEmpty(resultMap)) {
            return errMsgList;
        }
        resultMap.forEach((key, value) -> {
            // The map key is the referenced record's id, used to fetch its number for the line
            // prefix, giving lines such as "001: ...".
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(baseEntityTypeKey, "number", new QFilter("id", "=", key).toArray());
            errMsgList.add(dynamicObject.getString("number") + ": " + buildRefMessage(value));
        });
        return errMsgList;
    }

    /**
     * 构建实体数据被引用提示信息
     * */
    private static String buildRefMessage(BaseDataCheckRefrenceResult refrenceResult) {
        // The reference key identifies the referencing entity and the table and column holding the
        // reference.
        MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
        // 单据名称
        String billName = refMainType.getDisplayName().toString();
        String tableName = refrenceResult.getRefenceKey().getRefTable();
        String fieldName = refrenceResult.getRefenceKey().getRefCol();

        // The first field that matches as a plain field or as a multi-select base-data field
        // replaces the column name; if none matches, the message keeps the raw column name.
        for (IDataEntityProperty property : refMainType.getAllFields().values()) {
            if (!equalsFieldname(property, tableName, fieldName) && !equalsMulBasedataFieldname(property, tableName, fieldName)) {
                continue;
            }
            fieldName = property.getDisplayName().toString();
            break;
        }

        return String.format(
                ResManager.loadKDString(
                        "存在引用不能被删除，“%1s”的字段“%2s”引用了此资料数据。",
                        "BasedataRefValidator_0",
                        "bos-cbs-plugin"
                ), billName, fieldName);
    }

    /**
     * <p>校验字段名</p>
     * @param property 字段属性
     * @param tableName 表名
     * @param fieldName 字段
     * @return 字段名一致时返回 {@code true}
     * */
    private static boolean equalsFieldname(IDataEntityProperty property, String tableName, String fieldName) {
        // Only field properties whose parent entity has a table alias can be compared.
        if (!(property instanceof IFieldHandle)
                || property.getParent() == null
                || property.getParent().getAlias() == null) {
            return false;
        }

        if (!StringUtils.equalsIgnoreCase(property.getAlias(), fieldName)) {
            return false;
        }

        // Fields in a table group live in a split table named by the parent alias, an underscore
        // and the group, so alias t_x with group 2 must match table t_x_2.
        String propTableName = property.getParent().getAlias();
        if (StringUtils.isNotBlank(property.getTableGroup())) {
            propTableName = propTableName + "_" + property.getTableGroup();
        }
        return StringUtils.equalsIgnoreCase(propTableName, tableName);
    }

    /**
     * <p>校验字段名——多引用基础资料</p>
     * @param property 字段属性
     * @param tableName 表名
     * @param fieldName 字段
     * @return 字段名一致时返回 {@code true}
     * */
    private static boolean equalsMulBasedataFieldname(IDataEntityProperty property, String tableName, String fieldName) {
        // Multi-select base-data values sit in their own item table whose referencing column is
        // fbasedataid, so the match is on that column name plus the item type's alias as table
        // name, both case-insensitive.
        if (!(property instanceof MulBasedataProp)) {
            return false;
        }

        MulBasedataProp mulBasedataProp = (MulBasedataProp)property;
        if (mulBasedataProp.getItemType() == null || mulBasedataProp.getItemType().getAlias() == null) {
            return false;
        }

        return StringUtils.equalsIgnoreCase(fieldName, "fbasedataid")
                && StringUtils.equalsIgnoreCase(tableName, mulBasedataProp.getItemType().getAlias());
    }

}
