// Stand-in of the host platform's class kd.bos.logorm.request.RequestContext: what a log-store
// request reads metadata through.
package kd.bos.logorm.request;

import kd.bos.logorm.impl.DataEntityMetaProvider;

public class RequestContext {
    private final DataEntityMetaProvider dataEntityMetaProvider;

    public RequestContext(DataEntityMetaProvider dataEntityMetaProvider) {
        this.dataEntityMetaProvider = dataEntityMetaProvider;
    }

    public DataEntityMetaProvider getDataEntityMetaProvider() {
        return dataEntityMetaProvider;
    }
}
