// Stand-in of the host platform's enum kd.bos.lang.Lang: the languages a user can sign in with.
package kd.bos.lang;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US;

    public java.util.Locale getLocale() {
        String[] parts = name().split("_");
        return new java.util.Locale(parts[0], parts[1]);
    }
}
