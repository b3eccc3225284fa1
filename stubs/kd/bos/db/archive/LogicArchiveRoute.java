// Stand-in of the host platform's class kd.bos.db.archive.LogicArchiveRoute: a logical archive
// route "<real archive key>" or "<real archive key>#<logic suffix>".
package kd.bos.db.archive;

public final class LogicArchiveRoute {
    private final String realArchiveKey;

    private LogicArchiveRoute(String realArchiveKey) {
        this.realArchiveKey = realArchiveKey;
    }

    public static LogicArchiveRoute of(String route) {
        int hash = route.lastIndexOf('#');
        return new LogicArchiveRoute(hash < 0 ? route : route.substring(0, hash));
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }
}
