// Stand-in of the host platform's class kd.bos.util.ThreadLocals.
package kd.bos.util;

public final class ThreadLocals {
    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }

    /** Releases the thread's own values; the stand-in's pool threads keep none. */
    public static void release() {
    }
}
