// Part of the stand-in of the host's archive engine: a rule's stored condition ({"bill": filter} or
// {"es": filter}, a filter condition of the entity's fields) as a filter of the entity's rows; no
// condition means every row. A custom rule's plug-in ({"custom": class}) is not run by the stand-in.
package kd.bos.archive.task.config;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public final class ArchiveCondition {
    private ArchiveCondition() {
    }

    public static QFilter toFilter(String entityNumber, String condition) {
        JSONObject json = condition == null || condition.trim().isEmpty() ? new JSONObject() : JSONObject.parseObject(condition);
        if (json.containsKey("custom")) {
            throw new IllegalStateException("自定义归档插件不受支持：" + json.getString("custom"));
        }
        String filter = json.containsKey("bill") ? json.getString("bill") : json.getString("es");
        if (filter == null || filter.isEmpty()) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                SerializationUtils.fromJsonString(filter, FilterCondition.class));
        builder.buildFilter();
        return builder.getQFilter();
    }
}
