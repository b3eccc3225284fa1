// Stand-in of the host platform's class kd.bos.archive.config.AccountEnable: whether archiving is
// on for the account, from the setting archive.enable (off unless set).
package kd.bos.archive.config;

public final class AccountEnable {
    private AccountEnable() {
    }

    public static boolean isEnable() {
        return Boolean.getBoolean("archive.enable");
    }

    public static boolean isAccountEnable() {
        return Boolean.getBoolean("archive.enable");
    }
}
