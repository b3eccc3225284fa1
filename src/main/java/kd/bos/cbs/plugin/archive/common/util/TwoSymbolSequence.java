/*
 * Maps a zero-based index to a two-character code over digits and lowercase letters in base 36,
 * starting from "aa" and stepping over "ai", "am" and "pk". toString validates and shifts the
 * index before encoding, while next decodes a code and encodes the following value without that
 * shifting or range check.
 */
package kd.bos.cbs.plugin.archive.common.util;

/**
 * <p>获取字符串序列——两位36进制数字和字母码【0-9，a-z】</p>
 * <p>1、序列数表述: { "aa", "ab", ..., "zz" }, 长度2，跳过 ai、am、pk</p>
 * <p>2、序列数超出【aa, zz】范围时抛出不支持操作异常</p>
 */
public class TwoSymbolSequence {
    private static final char[] chars = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

    private static final int radix = chars.length;

    /**
     * Lookup table indexed by character code up to 'z'; characters outside the alphabet map to -1.
     */
    private static final int[] values = new int[chars[radix - 1] + 1];

    static {
        for (int i = 0; i < chars[radix - 1]; i++) {
            values[i] = -1;
        }

        int i = 0;
        for (char ch : chars) {
            values[ch] = i++;
        }
    }

    /**
     * Index 0 becomes 370, encoded as "aa"; index 8 becomes 378, which equals "ai", so it is
     * bumped to 379 and gives "aj".
     */
    public static String toString(long v) {
        return toString(v, true);
    }

    private static String toString(long v, boolean toValidate) {
        if (toValidate) {
            v = getValidatedLong(v);
        }

        StringBuilder sb = new StringBuilder(2);
        // Digits come out least significant first, hence the final reverse.
        do {
            sb.append(chars[(int) (v % radix)]);
            v /= radix;
        } while (v != 0);
        return sb.reverse().toString();
    }

    public static String next(String curSeq) {
        return toString(toLong(curSeq) + 1, false);
    }

    private static long getValidatedLong(long v) {

        // 起始值为 "aa"
        v += 370;

        // 部分修正，仅处理【ai、am、pk】，不作严格校验处理
        if (toLong("ai") <= v) {
            v += 1;
        }
        if (toLong("am") <= v) {
            v += 1;
        }
        if (toLong("pk") <= v) {
            v += 1;
        }

        // 校验范围【aa, zz】取值[370, 1295]
        if ((0 <= v && v < 370) || v > 1295) {
            throw new UnsupportedOperationException("Over head zz symbol sequence.");
        }

        return v;
    }

    private static long toLong(String seq) {
        try {
            long v = 0;
            for (char ch : seq.toCharArray()) {
                int vch = values[ch];
                if (vch == -1) {
                    throw new IllegalArgumentException("Sequence " + seq + " has unrecognized character: " + ch);
                }
                v = v * radix + vch;
            }
            return v;
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Sequence " + seq + " has unrecognized character", e);
        }
    }
}
