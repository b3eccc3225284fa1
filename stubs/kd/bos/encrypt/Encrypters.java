// Stand-in of the host platform's class kd.bos.encrypt.Encrypters: the stand-in keeps its settings
// in plain text, so decoding leaves a value as it is, unless encode wrote it (Base64 after "{enc}").
package kd.bos.encrypt;

public class Encrypters {
    private static final String PREFIX = "{enc}";

    public static String decode(String value) {
        return value != null && value.startsWith(PREFIX)
                ? new String(java.util.Base64.getDecoder().decode(value.substring(PREFIX.length())), java.nio.charset.StandardCharsets.UTF_8) : value;
    }

    public static String encode(String value) {
        return value == null ? null : PREFIX + java.util.Base64.getEncoder().encodeToString(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
