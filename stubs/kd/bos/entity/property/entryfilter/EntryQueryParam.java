// Stand-in of the host platform's class kd.bos.entity.property.entryfilter.EntryQueryParam: the
// filter a user set on an entry's grid.
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

public class EntryQueryParam {
    private final List<EntryFilterItemInfo> filterItems = new ArrayList<>();
    private final List<Object> defaultFilterRows = new ArrayList<>();

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<Object> getDefaultFilterRows() {
        return defaultFilterRows;
    }
}
