// Stand-in of the host platform's enum kd.bos.db.archive.ArchiveRouteType: where archived data goes.
package kd.bos.db.archive;

public enum ArchiveRouteType {
    DB("db"), ES("es");

    private final String key;

    ArchiveRouteType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
