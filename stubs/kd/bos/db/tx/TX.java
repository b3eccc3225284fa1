// Stand-in of the host platform's class kd.bos.db.tx.TX: transactions on the stand-in database.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.standin.Database;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew(String tag) {
        return new TXHandle(false);
    }

    public static TXHandle required() {
        return new TXHandle(true);
    }

    public static TXHandle required(String tag) {
        return new TXHandle(true);
    }

    /** A connection of its own to the database of the route key, which the caller closes. */
    public static Connection __getConnection(String routeKey, boolean autoCommit) {
        return Database.open();
    }
}
