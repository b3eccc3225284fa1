// Stand-in of the host platform's class kd.bos.entity.property.MulComboProp: a multi-choice combo,
// whose value lists the chosen items between commas (",a,b,").
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    @Override
    public Object convert(Object value) {
        Object v = super.convert(value);
        String s = v == null ? "" : v.toString();
        return s.isEmpty() || s.startsWith(",") ? s : "," + s + ",";
    }
}
