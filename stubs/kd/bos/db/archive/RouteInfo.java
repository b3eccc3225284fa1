// Stand-in of the host platform's class kd.bos.db.archive.RouteInfo: a data route and its archive targets.
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.List;

public class RouteInfo {
    private final String routeKey;
    private final List<ArchiveInfo> archiveInfo = new ArrayList<>();

    public RouteInfo(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public List<ArchiveInfo> getArchiveInfo() {
        return archiveInfo;
    }
}
