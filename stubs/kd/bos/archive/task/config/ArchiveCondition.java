// Part of the stand-in of the host's archive engine: a rule's stored condition ({"bill": filter}) as a
// filter of the entity's rows; no condition means every row.
package kd.bos.archive.task.config;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public final class ArchiveCondition {
    private ArchiveCondition() {
    }

    public static QFilter toFilter(String entityNumber, String condition) {
        if (condition == null || condition.trim().isEmpty()) {
            return null;
        }
        JSONObject json = JSONObject.parseObject(condition);
        if (json.isEmpty()) {
            return null;
        }
        throw new IllegalStateException("归档条件不受支持：" + condition);
    }
}
