// Stand-in of the host platform's class kd.bos.entity.list.column.TextColumnDesc: a text column of
// a list.
package kd.bos.entity.list.column;

public class TextColumnDesc {
    private final String fieldKey;

    public TextColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
