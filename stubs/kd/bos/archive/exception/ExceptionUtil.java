// Stand-in of the host platform's class kd.bos.archive.exception.ExceptionUtil: an archive error from a message.
package kd.bos.archive.exception;

public class ExceptionUtil {
    public static RuntimeException wrap(String message) {
        return new RuntimeException(message);
    }
}
