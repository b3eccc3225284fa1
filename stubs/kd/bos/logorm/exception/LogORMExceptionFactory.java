// Stand-in of the host platform's class kd.bos.logorm.exception.LogORMExceptionFactory.
package kd.bos.logorm.exception;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class LogORMExceptionFactory {
    public static KDException createWithContext(String message) {
        return new KDException(BosErrorCode.logorm, message);
    }
}
