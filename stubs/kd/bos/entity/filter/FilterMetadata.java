// Stand-in of the host platform's class kd.bos.entity.filter.FilterMetadata: the comparisons filters
// know, by id.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();
    private final Map<String, CompareType> types = new LinkedHashMap<>();

    private FilterMetadata() {
        add("0", "等于", "=");
        add("1", "不等于", "!=");
        add("2", "大于", ">");
        add("3", "大于或等于", ">=");
        add("4", "小于", "<");
        add("5", "小于或等于", "<=");
        add("6", "包含", "like");
        add("9", "介于", "between");
    }

    private void add(String id, String name, String operator) {
        types.put(id, new CompareType(id, name, operator));
    }

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** The comparisons of these ids ("0,4,9"). */
    public List<CompareType> getCompareTypes(String ids) {
        List<CompareType> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (types.containsKey(id.trim())) {
                list.add(types.get(id.trim()));
            }
        }
        return list;
    }

    /** Every comparison. */
    public List<CompareType> getCompareTypes() {
        return new ArrayList<>(types.values());
    }
}
