/*
 * Scheduled job that takes an archive schema id from the job parameters and starts an archive run
 * for it only when that schema row exists with fenable = '1'. Info-level log lines mark the start
 * and end of each run.
 */
package kd.bos.cbs.plugin.archive.task;

import java.util.Map;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.service.ArchiveService;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class ArchiveTask extends AbstractTask implements ArchiveLogable, ArchiveConstant {
	/**
	 * The single parameter is the schema's fid, and a row comes back only for an enabled schema.
	 */
	private static final String querySql = "select fid from t_cbs_archi_schema where fid =? and fenable = '1'";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		if (log.isInfoEnabled()) {
			log.info("Schedule begin insert archiveTask...");
		}
		// A null or empty parameter map, or a missing ArchiveSchemaId, ends the job with only the
		// log lines. The value is cast to Long.
		if (null != map && !map.isEmpty()) {
			Long archiveSchemaId = (Long) map.get("ArchiveSchemaId");
			if (null != archiveSchemaId) {
				if (log.isInfoEnabled()) {
					log.info("Schedule archive task: " + archiveSchemaId);
				}
				//通过fid 查询方案是否是启用状态
				boolean enable = DB.query(DBRoute.basedata, querySql,
						new Object[] { archiveSchemaId }, rs -> {
							// Any returned row means the schema is enabled. No row means it is
							// missing or disabled, so nothing is scheduled.
							if(rs.next()) {
								return true;
							} else {
								return false;
							}
						});
				if(enable) {
					ArchiveService.scheduleArchiveTask(archiveSchemaId);
				}
			}
		}
		if (log.isInfoEnabled()) {
			log.info("Schedule insert archiveTask end.");
		}
	}

}
