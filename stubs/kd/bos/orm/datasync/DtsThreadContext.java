// Stand-in of the host platform's class kd.bos.orm.datasync.DtsThreadContext: marks the thread's
// work as the data-transfer service's own while it is open; the stand-in needs no mark.
package kd.bos.orm.datasync;

public class DtsThreadContext implements AutoCloseable {
    public static DtsThreadContext create() {
        return new DtsThreadContext();
    }

    /** The stand-in's data-transfer service keeps no per-thread state to end. */
    @Override
    public void close() {
    }
}
