// Stand-in of the host platform's class kd.bos.orm.datasync.DtsThreadContext: marks the thread's
// work as the data-transfer service's own while it is open.
package kd.bos.orm.datasync;

public class DtsThreadContext implements AutoCloseable {
    private static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();

    public static DtsThreadContext create() {
        ACTIVE.set(Boolean.TRUE);
        return new DtsThreadContext();
    }

    @Override
    public void close() {
        ACTIVE.remove();
    }
}
