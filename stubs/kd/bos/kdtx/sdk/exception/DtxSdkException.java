// Stand-in of the host platform's class kd.bos.kdtx.sdk.exception.DtxSdkException.
package kd.bos.kdtx.sdk.exception;

public class DtxSdkException extends RuntimeException {
    public DtxSdkException(String message) {
        super(message);
    }
}
