// Stand-in of the host platform's class kd.bos.service.lookup.ServiceLookup: finds the app that
// serves an app id (this process serves every app) and the service it offers.
package kd.bos.service.lookup;

import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.standin.DtxEngine;

public class ServiceLookup {
    public static String getServiceAppId(String appId) {
        return appId;
    }

    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        if (type == DtxTxDispatchService.class) {
            return (T) DtxEngine.SERVICE;
        }
        throw new IllegalArgumentException("no service " + type.getName() + " in app " + appId);
    }
}
