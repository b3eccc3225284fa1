// Stand-in of the host platform's class kd.bos.servicehelper.schedule.ScheduleServiceHelper: creates plans
// (sch_schedule with its name row in t_sch_schedule_l), dispatches jobs to the stand-in scheduler and
// describes a plan by its next fire times.
package kd.bos.servicehelper.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.quartz.CronExpression;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.standin.Store;

public class ScheduleServiceHelper {
    private static final String[] MODES = {"n", "mi", "h", "d", "w", "m", "y"};

    public static String createPlan(PlanInfo planInfo) {
        String id = Uuid16.create().toString();
        DynamicObject plan = new DynamicObject(Store.type("sch_schedule"));
        plan.set("id", id);
        plan.set("number", planInfo.getNumber());
        plan.set("name", planInfo.getName());
        plan.set("job", Store.loadSingle(planInfo.getJobId(), "sch_job"));
        plan.set("starttime", planInfo.getStartTime() == null ? null : planInfo.getStartTime().getTime());
        plan.set("endtime", planInfo.getEndTime() == null ? null : planInfo.getEndTime().getTime());
        String cron = planInfo.getCronExpression();
        plan.set("plan", cron);
        String mode = MODES[planInfo.getRepeatMode().ordinal()];
        // a plan that repeats by none of the modes but by its own cron is a custom one
        if (planInfo.getRepeatMode() == RepeatModeEnum.NONE && cron != null && cron.matches(".*[*/,].*")) {
            mode = "def";
        }
        plan.set("repeatmode", mode);
        plan.set("cyclenum", planInfo.getPeriod());
        plan.set("txthost", planInfo.getHost() == null ? ZkConfig.getHostIpAddress() : planInfo.getHost());
        plan.set("status", planInfo.isEnable() ? "1" : "0");
        plan.set("creator", Store.loadSingle(Long.valueOf(RequestContext.get().getUserId()), "bos_user"));
        plan.set("createtime", new Date());
        Store.save(plan);
        DB.execute(DBRoute.of("sys"), "INSERT INTO t_sch_schedule_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, ?, ?)",
                new Object[]{Uuid16.create().toString(), id, "zh_CN", planInfo.getName()});
        return id;
    }

    public static void dispatch(JobInfo jobInfo) {
        ScheduleService.getInstance().dispatch(jobInfo);
    }

    /** The next fire times (at most count) of a Quartz cron from the start time up to the end time. */
    public static String genPlanDesc(String cron, Date startTime, Date endTime, int count) {
        CronExpression expression;
        try {
            expression = new CronExpression(cron);
        } catch (ParseException | RuntimeException e) {
            throw new KDException(BosErrorCode.paramError, "计划时间设置错误：" + cron);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder times = new StringBuilder();
        Date next = startTime == null ? new Date() : new Date(startTime.getTime() - 1000);
        for (int i = 0; i < count; i++) {
            next = expression.getNextValidTimeAfter(next);
            if (next == null || (endTime != null && next.after(endTime))) {
                break;
            }
            times.append(times.length() == 0 ? "" : "，").append(format.format(next));
        }
        return times.length() == 0 ? "失效前不再执行。" : "最近执行时间：" + times + "。";
    }
}
