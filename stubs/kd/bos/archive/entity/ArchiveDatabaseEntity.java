// Stand-in of the host platform's class kd.bos.archive.entity.ArchiveDatabaseEntity: an archive
// database: its name and the key of the database (or cluster) that holds it.
package kd.bos.archive.entity;

public class ArchiveDatabaseEntity {
    private final String name;
    private final String database;

    public ArchiveDatabaseEntity(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public String getName() {
        return name;
    }

    public String getDatabase() {
        return database;
    }
}
