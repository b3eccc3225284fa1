// Stand-in of the host platform's class kd.bos.util.HttpClientUtils: HTTP through Apache HttpClient;
// the management service's calls are answered in process.
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class HttpClientUtils {
    /**
     * The body of a POST of JSON to the url. The management service (mc.server.url) is this machine
     * in the stand-in host: its list of database instances is answered in process from mc_dbinstance.
     */
    public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
        if (url.endsWith("/kapi/app/mc/GetDbInstanceListService")) {
            JSONArray data = new JSONArray();
            for (DynamicObject row : Store.load("mc_dbinstance", null, null)) {
                JSONObject instance = new JSONObject(new LinkedHashMap<>());
                instance.put("number", row.getString("number"));
                instance.put("name", row.getString("name"));
                data.add(instance);
            }
            JSONObject resp = new JSONObject(new LinkedHashMap<>());
            resp.put("errorcode", 100);
            resp.put("data", data);
            return resp.toJSONString();
        }
        HttpPost post = new HttpPost(url);
        headers.forEach(post::setHeader);
        post.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /** The body of a GET of the url. */
    public static String get(String url, int connectionTimeout, int readTimeout) throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeout).build();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
