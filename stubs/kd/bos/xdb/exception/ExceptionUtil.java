// Stand-in of the host platform's class kd.bos.xdb.exception.ExceptionUtil.
package kd.bos.xdb.exception;

public class ExceptionUtil {
    public static RuntimeException wrap(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t.getMessage(), t);
    }

    public static RuntimeException asRuntimeException(Throwable t) {
        return wrap(t);
    }

    public static RuntimeException wrap(String message) {
        return new IllegalStateException(message);
    }
}
