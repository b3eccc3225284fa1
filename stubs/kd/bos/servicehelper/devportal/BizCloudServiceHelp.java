// Stand-in of the host platform's class kd.bos.servicehelper.devportal.BizCloudServiceHelp: the
// business clouds, rows of the host's entity bos_devportal_bizcloud.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;

public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        return new DynamicObjectCollection(Store.type("bos_devportal_bizcloud"), null,
                Store.load("bos_devportal_bizcloud", null, "number"));
    }

    /** The cloud of the application of this id; null when there is no such application. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = appId == null ? null : Store.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
