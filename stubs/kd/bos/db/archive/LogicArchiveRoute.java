// Stand-in of the host platform's class kd.bos.db.archive.LogicArchiveRoute: a logical archive
// route "<real archive key>" or "<real archive key>#<logic suffix>".
package kd.bos.db.archive;

public final class LogicArchiveRoute {
    private final String realArchiveKey;
    private String logicSuffix = "";

    private LogicArchiveRoute(String realArchiveKey) {
        this.realArchiveKey = realArchiveKey;
    }

    public static LogicArchiveRoute of(String route) {
        int hash = route.lastIndexOf('#');
        LogicArchiveRoute logic = new LogicArchiveRoute(hash < 0 ? route : route.substring(0, hash));
        logic.logicSuffix = hash < 0 ? "" : route.substring(hash + 1);
        return logic;
    }

    /** The suffix of the archive tables: the table t_a archives into t_a + suffix. */
    public String getLogicSuffix() {
        return logicSuffix;
    }

    /** Whether the archive is the data route's own database (a route registered under this key). */
    public boolean isCurrentArchive() {
        return MCArchive.get().stream().anyMatch(r -> r.getRouteKey().equals(realArchiveKey));
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }
}
