// Stand-in of the host platform's class kd.bos.entity.AppMetadataCache: the applications are
// metadata files of kind "app" (appId, cloud).
package kd.bos.entity;

import kd.bos.standin.FormMeta;
import kd.bos.standin.Metadata;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        if (!Metadata.exists(appNumber)) {
            return null;
        }
        FormMeta meta = Metadata.get(appNumber);
        if (!"app".equals(meta.kind)) {
            return null;
        }
        return new AppInfo(meta.source.getString("appId"), appNumber, meta.source.getString("cloud"));
    }
}
