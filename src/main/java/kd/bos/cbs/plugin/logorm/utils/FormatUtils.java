/*
 * Formats byte counts as human-readable sizes, keeping a minus sign for negative values, and
 * parses strings to int or long, returning zero instead of throwing.
 */
package kd.bos.cbs.plugin.logorm.utils;

import org.apache.commons.io.FileUtils;

/**
 * 格式化工具类
 */
public class FormatUtils {

    public static String formatByteSize(long byteSize) {
        long abs = Math.abs(byteSize);
        if (byteSize >= 0) {
            return FileUtils.byteCountToDisplaySize(abs);
        } else {
            return "-" + FileUtils.byteCountToDisplaySize(abs);
        }
    }

    /**
     * Any failure, such as null, blank, non-numeric or out-of-range input, yields 0, which looks
     * the same as a parsed "0".
     */
    public static int safeParseInteger(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Throwable t) {
            return 0;
        }
    }

    public static long safeParseLong(String str) {
        try {
            return Long.parseLong(str);
        } catch (Throwable t) {
            return 0L;
        }
    }

}
