// Stand-in of the host platform's class kd.bos.entity.property.MulComboProp: a multi-choice combo;
// its edit lists the chosen items between commas (",a,b,"), code may store a value as it is.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    /** The value as the combo's edit gives it: the chosen items between commas. */
    public Object editValue(Object value) {
        Object v = convert(value);
        String s = v == null ? "" : v.toString();
        return s.isEmpty() || s.startsWith(",") ? s : "," + s + ",";
    }
}
