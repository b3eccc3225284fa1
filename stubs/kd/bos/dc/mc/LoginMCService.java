// Stand-in of the host platform's class kd.bos.dc.mc.LoginMCService: calls the management service's
// API; the stand-in's management service is this machine and answers in process from the account's
// database instances (mc_dbinstance).
package kd.bos.dc.mc;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class LoginMCService {
    private static final String DB_INSTANCE_LIST = "/kapi/app/mc/GetDbInstanceListService";

    public static LoginMCService create() {
        return new LoginMCService();
    }

    public String callMcApiService(String path, String contentType, Map<String, String> header, Map<String, Object> params,
            int timeoutSeconds) {
        JSONObject resp = new JSONObject(true);
        if (!DB_INSTANCE_LIST.equals(path)) {
            resp.put("errorcode", 404);
            resp.put("message", "no such service: " + path);
            return resp.toJSONString();
        }
        JSONArray data = new JSONArray();
        Object center = params == null ? null : params.get("dataCenterId");
        if (center == null || !center.toString().equals(RequestContext.getOrCreate().getAccountId())) {
            resp.put("errorcode", 1);
            resp.put("message", "unknown data center: " + center);
            resp.put("data", data);
            return resp.toJSONString();
        }
        for (DynamicObject row : Store.load("mc_dbinstance", null, null)) {
            JSONObject item = new JSONObject(true);
            item.put("number", row.getString("number"));
            item.put("name", row.getString("name"));
            item.put("readonly", row.getBoolean("readonly"));
            data.add(item);
        }
        resp.put("errorcode", 100);
        resp.put("data", data);
        return resp.toJSONString();
    }
}
