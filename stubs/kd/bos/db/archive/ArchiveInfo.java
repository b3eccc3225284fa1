// Stand-in of the host platform's class kd.bos.db.archive.ArchiveInfo: one archive target of a route.
package kd.bos.db.archive;

public class ArchiveInfo {
    private final String key;
    private final ArchiveRouteType routeType;

    public ArchiveInfo(String key, ArchiveRouteType routeType) {
        this.key = key;
        this.routeType = routeType;
    }

    public String getKey() {
        return key;
    }

    /** The target's name: the stand-in registry names a target by its key. */
    public String getName() {
        return key;
    }

    public ArchiveRouteType getRouteType() {
        return routeType;
    }
}
