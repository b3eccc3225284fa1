/*
 * Gives Table implementations a per-instance attribute map keyed by name. Values are stored as
 * Object and cast to the caller's expected type on read.
 */
package kd.bos.cbs.plugin.statistics.common.table;

import java.util.HashMap;
import java.util.Map;

/**
 * 表的公共部分：按名称保存的属性（如 is_lang_table、is_group_table）
 */
public abstract class BaseTable implements Table {

    private final Map<String, Object> attributes = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        // The cast is unchecked, so a wrong expected type fails only where the caller uses the
        // value. A missing key gives null.
        return (T) attributes.get(key);
    }

    @Override
    public <T> void setAttribute(String key, T value) {
        // A second put for the same key replaces the earlier value.
        attributes.put(key, value);
    }
}
