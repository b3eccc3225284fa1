// Stand-in of the host platform's class kd.bos.util.ThreadLocals.
package kd.bos.util;

public final class ThreadLocals {
    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
