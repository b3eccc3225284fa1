// Stand-in of the host platform's class kd.bos.exception.KDBizException: a business error with its message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
