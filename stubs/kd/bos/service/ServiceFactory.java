// Stand-in of the host platform's class kd.bos.service.ServiceFactory: hands out the stand-in
// host's services by their interface.
package kd.bos.service;

import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.ILogService;
import kd.bos.standin.AppLogs;
import kd.bos.standin.Metadata;

public class ServiceFactory {
    private static final BizAppService BIZ_APPS = formNumber -> {
        String app = Metadata.exists(formNumber) ? Metadata.get(formNumber).app : null;
        AppInfo info = app == null ? null : AppMetadataCache.getAppInfo(app);
        return info == null ? null : info.getId();
    };

    public static Object getService(Class<?> type) {
        if (type == ILogService.class) {
            return AppLogs.SERVICE;
        }
        if (type == BizAppService.class) {
            return BIZ_APPS;
        }
        // Only these two services are served here; other interfaces throw, unlike the platform's
        // factory.
        throw new IllegalArgumentException("the stand-in host has no service " + type.getName());
    }
}
