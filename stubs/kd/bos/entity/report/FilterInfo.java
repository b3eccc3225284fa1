// Stand-in of the host platform's class kd.bos.entity.report.FilterInfo: the values of a report's
// filter fields, by field key.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps filter values by key in insertion order; most getters cast the stored value, and only the
 * numeric ones convert it.
 */
public class FilterInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public FilterInfo() {
    }

    public FilterInfo(Map<String, Object> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** An empty or missing value reads 0. */
    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object v = values.get(key);
        return v == null || v.toString().trim().isEmpty() ? 0L
                : (v instanceof Number ? ((Number) v).longValue() : new java.math.BigDecimal(v.toString().trim()).longValue());
    }

    public java.util.Date getDate(String key) {
        return (java.util.Date) values.get(key);
    }

    public FilterItemInfo getFilterItem(String key) {
        return new FilterItemInfo(values.get(key));
    }

    /** The value of one filter field. */
    public static class FilterItemInfo {
        private final Object value;

        FilterItemInfo(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }
}
