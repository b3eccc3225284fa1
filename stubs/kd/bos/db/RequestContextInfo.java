// Stand-in of the host platform's class kd.bos.db.RequestContextInfo: the database layer's view of
// the request context of the thread.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
    private final RequestContext rc;

    private RequestContextInfo(RequestContext rc) {
        this.rc = rc;
    }

    public static RequestContextInfo get() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : new RequestContextInfo(rc);
    }

    public String getAccountId() {
        return rc.getAccountId();
    }
}
