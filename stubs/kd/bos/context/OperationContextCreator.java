// Stand-in of the host platform's class kd.bos.context.OperationContextCreator: the stand-in host has
// one operation context, the signed-in request context.
package kd.bos.context;

public class OperationContextCreator {
    public static RequestContext getOrCreateForBos() {
        return RequestContext.getOrCreate();
    }
}
