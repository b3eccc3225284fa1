// Stand-in of the host platform's class kd.bos.db.archive.DBArchiveRuntime: the archive runtime of
// the account; its switch is the account's (AccountEnable, the setting archive.enable).
package kd.bos.db.archive;

import kd.bos.archive.config.AccountEnable;

public final class DBArchiveRuntime {
    private static final DBArchiveRuntime INSTANCE = new DBArchiveRuntime();

    private DBArchiveRuntime() {
    }

    public static DBArchiveRuntime get() {
        return INSTANCE;
    }

    public boolean getArchiveAccountEnable() {
        return AccountEnable.isEnable();
    }
}
