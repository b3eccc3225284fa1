// Stand-in of the host platform's class kd.bos.encrypt.Encrypters: the stand-in keeps its settings
// in plain text, so decoding leaves a value as it is.
package kd.bos.encrypt;

public class Encrypters {
    public static String decode(String value) {
        return value;
    }
}
