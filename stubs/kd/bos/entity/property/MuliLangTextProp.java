// Stand-in of the host platform's class kd.bos.entity.property.MuliLangTextProp: a multi-language
// text, held as an OrmLocaleValue and stored as its Chinese text.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(OrmLocaleValue.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof ILocaleString) {
            v.putAll((ILocaleString) value);
        } else {
            v.setLocaleValue(value.toString());
        }
        return v;
    }
}
