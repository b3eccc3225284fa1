// Stand-in of the host platform's enum kd.bos.lang.Lang: the languages a user can sign in with.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    /** The language's locale, e.g. zh_CN: zh, CN. */
    public Locale getLocale() {
        return new Locale(name().substring(0, 2), name().substring(3));
    }
}
