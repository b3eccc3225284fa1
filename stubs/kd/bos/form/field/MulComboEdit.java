// Stand-in of the host platform's class kd.bos.form.field.MulComboEdit: a multi-choice combo.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
