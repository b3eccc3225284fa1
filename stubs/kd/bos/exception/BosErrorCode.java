// Stand-in of the host platform's class kd.bos.exception.BosErrorCode: the platform's error codes.
package kd.bos.exception;

/**
 * Error codes whose message templates take format arguments.
 */
public class BosErrorCode {
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
    public static final ErrorCode bOS = new ErrorCode("bos.bos", "%s");
    public static final ErrorCode rabbitmqConfiguration = new ErrorCode("bos.rabbitmqConfiguration", "rabbitmq configuration error: %s");
    public static final ErrorCode otherUnknow = new ErrorCode("bos.otherUnknow", "%s");
    public static final ErrorCode logorm = new ErrorCode("bos.logorm", "%s");
}
