// Stand-in of the host platform's class kd.bos.servicehelper.devportal.AppMetaServiceHelper: an
// application's metadata, read from its row of bos_devportal_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.standin.Store;

public class AppMetaServiceHelper {
    /** The application of this id; null when there is none. */
    public static AppMetadata loadAppMetadataFromCacheById(String id, boolean loadExtension) {
        DynamicObject app = id == null ? null : Store.loadSingle(id, "bos_devportal_bizapp");
        if (app == null) {
            return null;
        }
        return new AppMetadata(app.getString("id"), app.getString("number"), LocaleString.fromMap(app.getLocaleString("name")));
    }

    /** The developer (ISV) of this deployment: the setting devportal.developer. */
    public static String getDeveloperInfo() {
        return System.getProperty("devportal.developer");
    }
}
