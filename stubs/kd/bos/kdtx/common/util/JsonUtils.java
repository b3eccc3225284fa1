// Stand-in of the host platform's class kd.bos.kdtx.common.util.JsonUtils: the engine keeps a
// branch's parameters as JSON bytes; no bytes are no parameters.
package kd.bos.kdtx.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static Object deSerialization(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return MAPPER.readValue(bytes, Object.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("the parameters are no JSON", e);
        }
    }
}
