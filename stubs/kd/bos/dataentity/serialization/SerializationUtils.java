// Stand-in of the host platform's class kd.bos.dataentity.serialization.SerializationUtils: objects
// to and from JSON (fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<?> type) {
        return (java.util.List<T>) JSON.parseArray(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
