// Stand-in of the host platform's class kd.bos.db.archive.MCArchive: the management service's
// archive route registry, read from the host table mc_archive_route (route, archive key, db/es).
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public final class MCArchive {
    private MCArchive() {
    }

    /** Every data route with its archive targets (a route lists its own key among them). */
    public static List<RouteInfo> get() {
        Map<String, RouteInfo> routes = new LinkedHashMap<>();
        for (DynamicObject row : Store.load("mc_archive_route", null, "route, archivekey")) {
            if (ArchiveRouteType.DB.getKey().equals(row.getString("type"))) {
                routes.computeIfAbsent(row.getString("route"), RouteInfo::new).getArchiveInfo()
                        .add(new ArchiveInfo(row.getString("archivekey"), ArchiveRouteType.DB));
            }
        }
        return new ArrayList<>(routes.values());
    }

    /** The route of this key; a route the registry does not know has only itself as target. */
    public static RouteInfo get(String routeKey) {
        for (RouteInfo route : get()) {
            if (route.getRouteKey().equals(routeKey)) {
                return route;
            }
        }
        RouteInfo route = new RouteInfo(routeKey);
        route.getArchiveInfo().add(new ArchiveInfo(routeKey, ArchiveRouteType.DB));
        return route;
    }

    /** The ES archive targets. */
    public static List<ArchiveInfo> getESArchiveInfo() {
        List<ArchiveInfo> list = new ArrayList<>();
        for (DynamicObject row : Store.load("mc_archive_route", null, "archivekey")) {
            if (ArchiveRouteType.ES.getKey().equals(row.getString("type"))) {
                list.add(new ArchiveInfo(row.getString("archivekey"), ArchiveRouteType.ES));
            }
        }
        return list;
    }
}
