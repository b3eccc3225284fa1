/*
 * Makes one HTTP GET against the RabbitMQ management REST API and returns the response body as
 * UTF-8 text.
 */
package kd.bos.cbs.plugin.dts.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 调用RabbitMQ管理插件的REST接口
 */
public class RabbitRestTool {

    /**
     * GET http://host:port + apiUrl with basic authentication; the body is returned also on an error
     * status, whose JSON carries "error".
     */
    public static String getRestfulResult(String host, int port, String apiUrl, String user, String pwd) throws Exception {
        // apiUrl is appended right after the port, so it must start with a slash.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + port + apiUrl).openConnection();
        conn.setRequestMethod("GET");
        // Connecting may take up to 5 s and each read up to 10 s. Exceeding either throws to the
        // caller.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        String auth = user + ":" + pwd;
        // The header value is the Base64 of "user:pwd" encoded as UTF-8.
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        // Status 400 and above is read from the error stream. That stream can be null, in which
        // case the loop reads nothing and an empty string comes back.
        try (InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs whether reading succeeded or threw.
            conn.disconnect();
        }
    }
}
