// Stand-in of the host platform's class kd.bos.list.column.ListOperationColumnDesc: a list's column of
// operation links.
package kd.bos.list.column;

public class ListOperationColumnDesc {
    private final String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
