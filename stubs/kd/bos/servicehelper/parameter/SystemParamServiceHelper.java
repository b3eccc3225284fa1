// Stand-in of the host platform's class kd.bos.servicehelper.parameter.SystemParamServiceHelper: the
// apps' parameters, kept as the host's bos_app_param rows (app, organisation, key, value).
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class SystemParamServiceHelper {
    /** The value of an app parameter for the organisation, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        List<DynamicObject> rows = Store.load("bos_app_param", new QFilter[]{new QFilter("appid", "=", param.getAppId()),
                new QFilter("orgid", "=", param.getOrgId()), new QFilter("paramkey", "=", key)}, null);
        return rows.isEmpty() ? null : rows.get(0).getString("paramvalue");
    }
}
