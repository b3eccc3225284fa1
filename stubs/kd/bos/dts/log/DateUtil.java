// Stand-in of the host platform's class kd.bos.dts.log.DateUtil: the sync log's UTC time stamps.
package kd.bos.dts.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static Date utcDateToDate(String utc) throws ParseException {
        return format().parse(utc);
    }

    public static String toUtc(Date date) {
        return format().format(date);
    }
}
