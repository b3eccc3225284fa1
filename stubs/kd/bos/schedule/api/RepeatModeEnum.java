// Stand-in of the host platform's enum kd.bos.schedule.api.RepeatModeEnum: how a plan repeats.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE, ByMinutes, ByHours, ByDays, ByWeeks, ByMonths, ByYears
}
