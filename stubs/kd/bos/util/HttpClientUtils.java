// Stand-in of the host platform's class kd.bos.util.HttpClientUtils: HTTP through Apache HttpClient; a post to
// the management service (setting mc.server.url) is answered in process by LoginMCService.
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dc.mc.LoginMCService;

public class HttpClientUtils {
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        String mc = System.getProperty("mc.server.url");
        if (mc != null && url.startsWith(mc + "/")) {
            return LoginMCService.create().callMcApiService(url.substring(mc.length()), "application/json", header, JSON.parseObject(json), 30);
        }
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            header.forEach(post::setHeader);
            post.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
            return client.execute(post, r -> EntityUtils.toString(r.getEntity(), StandardCharsets.UTF_8));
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
