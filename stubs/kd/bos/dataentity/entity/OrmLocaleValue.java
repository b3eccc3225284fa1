// Stand-in of the host platform's class kd.bos.dataentity.entity.OrmLocaleValue: the value of a
// multi-language text field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }
}
