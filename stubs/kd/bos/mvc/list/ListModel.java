// Stand-in of the host platform's list model: the route and archive key a list's rows come from.
package kd.bos.mvc.list;

import kd.bos.list.ControlContext;

public class ListModel extends ControlContext {
    public void setAchiveKey(String archiveKey) {
        setArchiveKey(archiveKey);
    }
}
