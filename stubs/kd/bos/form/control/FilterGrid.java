// Stand-in of the host platform's class kd.bos.form.control.FilterGrid: a grid of filter rows on
// an entity's fields; the launcher's "filter" command adds rows as a user does.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.standin.Journal;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
    }

    /** Shows a condition: its rows become the grid's rows. */
    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            Journal.add("filter " + getKey() + ": " + row.getFieldName() + " " + row.getCompareType() + " " + row.getValue().size() + " values");
        }
    }

    /**
     * Fills the row of a field as a user does (adding it when the grid has none): a field the grid
     * offers, a comparison (=, !=, >, >=, <, <=, like, between) and its value ("from,to" for between).
     */
    public void addRow(String field, String compareType, String value) {
        if (!filterFieldKeys.contains(field)) {
            throw new IllegalArgumentException(getKey() + " offers no field " + field + "; it offers " + filterFieldKeys);
        }
        List<FilterValue> values = new ArrayList<>();
        for (String v : value == null ? new String[0] : value.split(",")) {
            values.add(new FilterValue(v.trim()));
        }
        state.condition.getFilterRow().removeIf(row -> field.equals(row.getFieldName()));
        state.condition.getFilterRow().add(new SimpleFilterRow("", compareType, field, "", "0", values));
        Journal.add("filter " + getKey() + ": " + field + " " + compareType + " " + value);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** What the grid holds. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
