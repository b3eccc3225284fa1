// Stand-in of the host platform's class kd.bos.archive.exception.ExceptionUtil.
package kd.bos.archive.exception;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    public static RuntimeException wrap(String message) {
        return new IllegalStateException(message);
    }
}
