// Stand-in of the host platform's class kd.bos.dataentity.entity.LocaleString: a text by locale.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        return get(DEFAULT);
    }

    @Override
    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(DEFAULT);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
