// Stand-in of the host platform's class kd.bos.form.control.FilterGrid: a grid of filter rows on
// an entity's fields; the launcher's "filter" command adds rows as a user does.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.standin.Journal;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final List<List<Object>> posted = new ArrayList<>();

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
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    /** A user's row: field, comparison and value (none when value is null); its value is posted with the grid. */
    public void addRow(String field, String compareType, Object value) {
        List<FilterValue> values = new ArrayList<>();
        if (value != null) {
            for (String v : value.toString().split(",")) {
                values.add(new FilterValue(v));
            }
            posted.add(new ArrayList<>(java.util.Arrays.asList(field, compareType, value)));
        }
        state.condition.getFilterRow().add(new SimpleFilterRow("", compareType, field, "", "0", values));
        Journal.add("filter " + getKey() + ": " + field + " " + compareType + (value == null ? "" : " " + value));
    }

    /** The rows whose values the client posted. */
    private List<List<Object>> loadPostDataCache() {
        return posted;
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
