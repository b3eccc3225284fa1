// Stand-in of the host platform's class kd.bos.util.ThreadLocals: thread locals the host clears between requests.
package kd.bos.util;

public class ThreadLocals {
    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
