// Stand-in of the host platform's class kd.bos.db.archive.ArchiveName: the names of a table's archive
// helper tables.
package kd.bos.db.archive;

public class ArchiveName {
    private final String table;

    private ArchiveName(String table) {
        this.table = table;
    }

    public static ArchiveName of(String table) {
        return new ArchiveName(table);
    }

    /** The table of the primary keys an archive run moves, one per rule (its suffix). */
    public String getArchivePkmTable(String suffix) {
        return table + "_pkm" + suffix;
    }

    /** The map table of the backup tables of the archive runs: fid, ftaskid, ftable_name, fmap_name, fcleanstatus. */
    public String getArchiveMapTable() {
        return table + "_map";
    }
}
