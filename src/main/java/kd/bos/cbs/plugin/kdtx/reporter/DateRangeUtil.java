/*
 * Computes the earliest selectable dates for the transaction report. The realtime start is today
 * minus a day count read from a system property, and the history start is the earliest archive
 * date found in the sys database.
 */
package kd.bos.cbs.plugin.kdtx.reporter;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DateRangeUtil {
    public final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Log logger = LogFactory.getLog(DateRangeUtil.class);

    public static LocalDate getStartRealTimeDate() {
        // Integer.getInteger reads the JVM system property kdtx.task.expireTime and falls back to
        // 15, so by default the range starts 15 days before today.
        Integer days = Integer.getInteger("kdtx.task.expireTime", 15);
        return LocalDate.now().minusDays(days);
    }

    public static LocalDate getStartArchiveDate() {
        String sql = "select min(farchive_date) as minArchiveDate from t_cbs_dtx_archive";
        // Today is returned when the table yields no date or the query throws; the error is logged
        // rather than rethrown.
        LocalDate startDate = LocalDate.now();
        try {
            startDate = DB.query(DBRoute.of("sys"), sql, rs -> {
                LocalDate localDate = LocalDate.now();
                while (rs.next()) {
                    Date date = rs.getDate("minArchiveDate");
                    if ((date) != null) {
                        localDate = date.toLocalDate();
                    }
                }
                return localDate;
            });
        } catch (Exception e) {
            logger.error("query min archive date of dtx-reporter is error. ", e);
        }
        return startDate;
    }


}
