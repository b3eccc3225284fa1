// Stand-in of the host platform's class kd.bos.filter.FilterContainer: a list's filter panel; its
// context tells the list which database and archive its rows come from.
package kd.bos.filter;

import kd.bos.form.container.Container;
import kd.bos.list.ControlContext;

public class FilterContainer extends Container {
    private final ControlContext context = new ControlContext();

    public ControlContext getContext() {
        return context;
    }
}
