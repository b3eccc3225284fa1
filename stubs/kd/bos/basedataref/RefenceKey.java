// Stand-in of the key of a host platform's basedata reference: the referencing entity, table and column.
package kd.bos.basedataref;

public class RefenceKey {
    private final String refEntityKey;
    private final String refTable;
    private final String refCol;

    public RefenceKey(String refEntityKey, String refTable, String refCol) {
        this.refEntityKey = refEntityKey;
        this.refTable = refTable;
        this.refCol = refCol;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }

    public String getRefCol() {
        return refCol;
    }
}
