// Stand-in of the host platform's class kd.bos.cache.TempFileCache: keeps an uploaded file's bytes in
// memory and answers the URL that downloads it from this machine.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * Both saveAsUrl forms ignore timeoutSeconds, so the bytes stay in memory until the process
     * ends, unlike the platform's cache, where they expire.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        String id = UUID.randomUUID().toString();
        files.put(id, IOUtils.toByteArray(in));
        return "http://127.0.0.1/tempfile/download.do?configKey=standin&id=" + id + "&name=" + name;
    }

    public String saveAsUrl(String name, byte[] bytes, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        files.put(id, bytes.clone());
        return "http://127.0.0.1/tempfile/download.do?configKey=standin&id=" + id + "&name=" + name;
    }

    public byte[] get(String url) {
        return files.get(url.replaceAll(".*[?&]id=([^&]*).*", "$1"));
    }
}
