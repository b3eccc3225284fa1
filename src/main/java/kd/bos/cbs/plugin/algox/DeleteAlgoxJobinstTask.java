/*
 * Scheduled task that deletes job instance rows whose start time is older than a retention period
 * in days. The period is read from the cbs app parameter savedays for the current organization and
 * defaults to 30.
 */
package kd.bos.cbs.plugin.algox;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

public class DeleteAlgoxJobinstTask extends AbstractTask {
	
	private static final String DEFAULT_DAY = "30";

	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The day count is multiplied by 86400 inside the SQL; for savedays 7 the condition
		// becomes FSTARTTIME < DATEADD(NOW(), -7*60*60*24).
		String DELETE_SQL = "DELETE FROM T_CBS_ALGOX_JOBINST WHERE FSTARTTIME < DATEADD(NOW(), -"+getDay()+"*60*60*24)";
		DB.execute(DBRoute.basedata, DELETE_SQL);
	}
	
	private String getDay() {
		String day = DEFAULT_DAY;
		String paramKey="savedays";
		String appId = AppMetadataCache.getAppInfo("cbs").getId();
		long orgId = RequestContext.get().getOrgId();
		AppParam apm = new AppParam();
		apm.setAppId(appId);
		apm.setOrgId(orgId);
		Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(apm,paramKey);
		// A missing, empty or non-numeric parameter value falls back to 30. Surrounding spaces are
		// trimmed, so " 15 " yields 15.
		if(paramValue!=null) {
			day = StringUtils.isEmpty(paramValue.toString()) ? DEFAULT_DAY : paramValue.toString();
		}
		// the value is concatenated into SQL, so only plain numbers are accepted
		if (!day.trim().matches("\\d+(\\.\\d+)?")) {
			day = DEFAULT_DAY;
		}
		return day.trim();
	}

}
