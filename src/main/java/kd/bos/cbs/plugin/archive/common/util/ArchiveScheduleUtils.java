/*
 * Bridges archive schemas to the scheduling service. One path reads a schedule record into a
 * PlanInfo and translates its repeat-mode code. The other runs a schema's schedule plan at once:
 * execute looks up the plan id stored on the archive schema and finds every job attached to that
 * plan. It then dispatches each job after stamping it with the plan id and with notification
 * settings that buildScheduleMsgInfo reads from the same schedule record.
 */
package kd.bos.cbs.plugin.archive.common.util;

import java.util.List;
import java.util.Objects;

import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.StringUtils;

// 调度工具
public class ArchiveScheduleUtils implements ArchiveConstant {
	private ArchiveScheduleUtils() {
	}
	
	private static final ORM orm = ORM.create();
	
	// 将调度方案转换为PlanInfo
    public static PlanInfo getPlanInfo(String planId) {
        // Null or empty ids return null before any query, the same result as an id with no
        // matching schedule.
        if (StringUtils.isEmpty(planId)) {
            return null;
        }
        DynamicObject scheduleObj = ORM.create().queryOne("sch_schedule", new QFilter("id", "=", planId).toArray());
        return Objects.isNull(scheduleObj) ? null : convert2Pojo(scheduleObj);
    }
    
    /**
     * Id, number, name, host and cycle count are copied straight from the record; the job
     * reference and repeat-mode code go through the helpers below, so an unknown mode code makes
     * the whole conversion throw.
     */
    private static  PlanInfo convert2Pojo(DynamicObject scheduleObj) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setId(scheduleObj.getString("id"));
        planInfo.setNumber(scheduleObj.getString("number"));
        planInfo.setName(scheduleObj.getString("name"));
        planInfo.setJobId(getJobId(scheduleObj));
        planInfo.setHost(scheduleObj.getString("txthost"));
        planInfo.setRepeatMode(getRepeatMode(scheduleObj.getString("repeatmode")));
        planInfo.setPeriod(scheduleObj.getInt("cycleNum"));
        return planInfo;
    }
    
    /**
     * A schedule without a linked job yields an empty job id rather than null.
     */
    private static String getJobId(DynamicObject scheduleObj) {
        DynamicObject job = scheduleObj.getDynamicObject("job");
        return Objects.isNull(job) ? "" : job.getString("id");
    }
    
    /**
     * Codes match case-insensitively, so "D" and "d" both give ByDays, and both "n" and "def" mean
     * no repetition.
     */
    private static RepeatModeEnum getRepeatMode(String repeatMode) {
        RepeatModeEnum repeatModeEnum;
        if ("n".equalsIgnoreCase(repeatMode) || "def".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.NONE;
        } else if ("mi".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByMinutes;
        } else if ("h".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByHours;
        } else if ("d".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByDays;
        } else if ("w".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByWeeks;
        } else if ("m".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByMonths;
        } else if ("y".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByYears;
        } else {
            // Any other code, including null, fails here with the offending value in the message.
            throw ExceptionUtil.wrap(ResManager.loadKDString("RepeatModeEnum不存在该枚举值：%s", "ArchiveScheduleUtils_1", "bos-cbs-plugin", repeatMode));
        }
        return repeatModeEnum;
    }
    
	/**
	 * The argument is the id of an archive schema record, not of a schedule; the schedule plan id
	 * is read from that record's scheduleplanid field.
	 */
	public static void execute(Object scheduleId) {
        DynamicObject queryObj = orm.queryOne("bos_cbs_archi_schema", new QFilter("id", "=", scheduleId).toArray());
		String planId = queryObj.getString("scheduleplanid");
		// A plan can own several jobs, and each one is dispatched separately.
		List<String> jobIds = ScheduleService.getInstance().getObjectFactory().getScheduleDao().getJobIdByScheduleId(planId);
		
		jobIds.forEach(jobId -> {
			JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao().get(jobId);
			jobInfo.setScheduleId(planId);
			// Notification settings are reloaded from the schedule record for every job, so each
			// dispatched JobInfo gets its own instance.
			jobInfo.setScheduleMsgInfo(buildScheduleMsgInfo(planId));
			ScheduleServiceHelper.dispatch(jobInfo);
		});
	}
	
	/**
	 * 根据调度id构建通知信息
	 * */
	public static ScheduleMsgInfo buildScheduleMsgInfo(String scheduleId) {
		DynamicObject[] doList = BusinessDataServiceHelper.load("sch_schedule", "schprincipal,sfailnotify,ssuccessnotify,snotifytype,msgreceiver,smsgcontent,stimeout",
	                    new QFilter[]{new QFilter("id", "=", scheduleId)});
		ScheduleMsgInfo msgInfo = new ScheduleMsgInfo();
		
		// With no matching schedule the returned object keeps its default values instead of being
		// null.
		if (doList != null && doList.length > 0) {
			DynamicObject dynamicObject = doList[0];
			Object schprincipal = dynamicObject.get("schprincipal");
			
			// An unset principal or receiver is stored as 0L; a set one contributes its primary
			// key, which the cast requires to be a Long.
			if (schprincipal == null) {
				msgInfo.setSchPrincipal(0L);
			} else {
				DynamicObject schp = (DynamicObject) schprincipal;
				msgInfo.setSchPrincipal((Long) schp.getPkValue());
			}
			
			Object msgreceiver = dynamicObject.get("msgreceiver");
			if (msgreceiver == null) {
				msgInfo.setMsgreceiver(0L);
			} else {
				DynamicObject msgr = (DynamicObject) msgreceiver;
				msgInfo.setMsgreceiver((Long) msgr.getPkValue());
			}
			
			msgInfo.setFailNotify(dynamicObject.getBoolean("sfailnotify"));
			msgInfo.setSuccessNotify(dynamicObject.getBoolean("ssuccessnotify"));
			msgInfo.setNotifyType(dynamicObject.getString("snotifytype"));
			msgInfo.setMsgContent(dynamicObject.getString("smsgcontent"));
			msgInfo.setTimeOut(dynamicObject.getBoolean("stimeout"));
		}
		
		return msgInfo;
	}
}
