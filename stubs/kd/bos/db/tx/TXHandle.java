// Stand-in of the host platform's class kd.bos.db.tx.TXHandle: a transaction on the stand-in
// database, committed on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.standin.Database;

public class TXHandle implements AutoCloseable {
    private final Connection previous;
    private final Connection conn;
    private final boolean owner;
    private boolean rollback;

    TXHandle(boolean joinExisting) {
        previous = Database.bound();
        owner = !(joinExisting && previous != null);
        conn = owner ? Database.open() : previous;
        if (owner) {
            try {
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            Database.bind(conn);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!owner) {
            return;
        }
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            conn.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            Database.bind(previous);
        }
    }
}
