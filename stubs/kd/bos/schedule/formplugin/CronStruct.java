// Stand-in of the host platform's class kd.bos.schedule.formplugin.CronStruct: the fields of a Quartz
// cron expression being built, with the plan's description alongside.
package kd.bos.schedule.formplugin;

public class CronStruct {
    private String seconds;
    private String minutes;
    private String hours;
    private String dayOfMonth;
    private String month;
    private String dayOfWeek;
    private String year;
    private final StringBuilder descBuf = new StringBuilder();

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public StringBuilder getDescBuf() {
        return descBuf;
    }

    /** The Quartz expression: seconds minutes hours day-of-month month day-of-week [year]. */
    @Override
    public String toString() {
        return seconds + " " + minutes + " " + hours + " " + dayOfMonth + " " + month + " " + dayOfWeek
                + (year == null || year.isEmpty() ? "" : " " + year);
    }
}
