// Stand-in of the host platform's class kd.bos.entity.AppMetadataCache: the applications are the rows
// of the host's entity bos_devportal_bizapp.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        if (appNumber == null) {
            return null;
        }
        List<DynamicObject> apps = Store.load("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", appNumber)}, null);
        if (apps.isEmpty()) {
            return null;
        }
        DynamicObject app = apps.get(0);
        DynamicObject cloud = app.getDynamicObject("bizcloud");
        return new AppInfo(app.getString("id"), app.getString("number"), cloud == null ? null : cloud.getString("id"));
    }
}
