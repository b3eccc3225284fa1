// Stand-in of the host platform's class kd.bos.form.events.FilterContainerInitArgs: the list plug-ins'
// look at the filter panel before the list's first rows.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(FilterContainerInitEvent event, List<FilterColumn> commonFilterColumns) {
        this.event = event;
        this.commonFilterColumns = commonFilterColumns;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
