// Stand-in of the host platform's class kd.bos.kdtx.common.exception.KdtxException: the engine's
// refusal, with its reason.
package kd.bos.kdtx.common.exception;

public class KdtxException extends RuntimeException {
    public KdtxException(String message) {
        super(message);
    }
}
