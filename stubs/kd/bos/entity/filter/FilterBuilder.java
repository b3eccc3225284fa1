// Stand-in of the host platform's class kd.bos.entity.filter.FilterBuilder: turns a filter
// condition on an entity's fields into a QFilter.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (row.getValue().isEmpty()) {
                // a row left without a value does not filter
                continue;
            }
            String field = row.getFieldName();
            if (type.getProperty(field.split("\\.")[0]) == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + field);
            }
            QFilter f = rowFilter(field, row.getCompareType(), row.getValue());
            if (qFilter == null) {
                qFilter = f;
            } else if ("1".equals(row.getLogic())) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
        }
    }

    private static QFilter rowFilter(String field, String compareType, List<FilterValue> values) {
        Object first = values.isEmpty() ? null : values.get(0).getValue();
        if (CompareTypeEnum.BETWEEN.getId().equals(compareType)) {
            if (values.size() < 2) {
                throw new IllegalArgumentException("a between row on " + field + " needs two values");
            }
            return new QFilter(field, ">=", first).and(field, "<=", values.get(1).getValue());
        }
        return new QFilter(field, compareType, first);
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
