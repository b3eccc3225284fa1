// Stand-in of the host platform's class kd.bos.list.ControlContext: the route and archive key a
// list control reads from.
package kd.bos.list;

public class ControlContext {
    private String routeKey;
    private String archiveKey;

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getArchiveKey() {
        return archiveKey;
    }

    public void setArchiveKey(String archiveKey) {
        this.archiveKey = archiveKey;
    }
}
