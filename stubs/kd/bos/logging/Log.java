// Stand-in of the host platform's interface kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    /** An error with further details (a message, an exception). */
    default void error(String msg, Object... details) {
        error(msg + " " + java.util.Arrays.toString(details));
    }

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    /** A message with one "{}" placeholder filled in. */
    default void info(String format, Object arg) {
        info(format.replace("{}", String.valueOf(arg)));
    }

    default void error(String format, Object arg) {
        error(format.replace("{}", String.valueOf(arg)));
    }
}
