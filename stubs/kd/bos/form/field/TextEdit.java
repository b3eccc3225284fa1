// Stand-in of the host platform's class kd.bos.form.field.TextEdit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public String getFieldKey() {
        return getKey();
    }
}
