// Stand-in of the host platform's class kd.bos.archive.config.AccountEnable: whether archiving is on, for
// the platform and for this account (the setting archive.enable).
package kd.bos.archive.config;

public class AccountEnable {
    public static boolean isEnable() {
        return Boolean.getBoolean("archive.enable");
    }

    public static boolean isAccountEnable() {
        return Boolean.getBoolean("archive.enable");
    }
}
