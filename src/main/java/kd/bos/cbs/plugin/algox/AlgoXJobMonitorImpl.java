/*
 * Stores and reads AlgoX job run records in the T_CBS_ALGOX_JOBINST table on the basedata route,
 * one row per job id, and builds the link to a job's detail page. save first reads the existing
 * row through query and normalizes the incoming map with completeMap. It then either updates that
 * row, keeping its id, start time, region, operator and web URL, or inserts a new row with a
 * generated id. getJobDetailUrl joins a prefix derived from the domain URL with the region stored
 * for the job. The fields array sets the column order shared by the insert statement, the update
 * statement and mapToParamList.
 */
package kd.bos.cbs.plugin.algox;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algox.monitor.AlgoXJobMonitor;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class AlgoXJobMonitorImpl implements AlgoXJobMonitor {
    private static final Log logger = LogFactory.getLog(AlgoXJobMonitorImpl.class);

    /**
     * Column order here must match both insertSql's column list and updateSql's placeholders. In
     * the update, FID through FSTATISTICALANALYZE fill the SET clause and FJOBID, which is last,
     * fills the WHERE clause. mapToParamList binds parameters purely by this index, so reordering
     * one without the others writes values into the wrong columns.
     */
    private static final String[] fields = new String[]{"FID", CommonVariables.FIELD_FJOBNAME, CommonVariables.FIELD_FJOBTYPE, CommonVariables.FIELD_FOPERATOR, CommonVariables.FIELD_FMASTERWEBURL,
            CommonVariables.FIELD_FSTATUS, CommonVariables.FIELD_FSTARTTIME, CommonVariables.FIELD_FENDTIME, CommonVariables.FIELD_FDURATION,
            CommonVariables.FIELD_FJOBDETAILS, CommonVariables.FIELD_FSTATISTICALANALYZE, CommonVariables.FIELD_FJOBID};

    private static final String queryByJobID = "SELECT FID,FJOBID,FJOBNAME,FJOBTYPE,FOPERATOR,FMASTERWEBURL,FSTATUS,FSTARTTIME,FENDTIME,FDURATION,FJOBDETAILS,FSTATISTICALANALYZE FROM T_CBS_ALGOX_JOBINST WHERE FJOBID=?";
    private static final String insertSql = "INSERT INTO T_CBS_ALGOX_JOBINST(FID,FJOBNAME,FJOBTYPE,FOPERATOR,FMASTERWEBURL,FSTATUS,FSTARTTIME,FENDTIME,FDURATION,FJOBDETAILS,FSTATISTICALANALYZE,FJOBID) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String updateSql = "UPDATE T_CBS_ALGOX_JOBINST SET FID=?,FJOBNAME=?,FJOBTYPE=?,FOPERATOR=?,FMASTERWEBURL=?,FSTATUS=?,FSTARTTIME=?,FENDTIME=?,FDURATION=?,FJOBDETAILS=?,FSTATISTICALANALYZE=? WHERE FJOBID=?";

    @Override
    public String getJobDetailUrl(Object jobId) {
        String clickUrlPrefix = getClickUrlPrefix();
        String region = getRegionByJobId(jobId);
        clickUrlPrefix = clickUrlPrefix.replace("{region}", region);
        return clickUrlPrefix + jobId;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> query(Object jobID) {
        final String jobIdStr = String.valueOf(jobID);

        Map<String, Object> resultMap = new HashMap<>(11);
        DB.query(DBRoute.basedata, queryByJobID, new Object[] {jobIdStr}, resultSet -> {
            while (resultSet.next()) {
                resultMap.put(CommonVariables.FIELD_FID, resultSet.getLong(CommonVariables.FIELD_FID));
                resultMap.put(CommonVariables.FIELD_FJOBID, resultSet.getString(CommonVariables.FIELD_FJOBID));
                resultMap.put(CommonVariables.FIELD_FJOBNAME, resultSet.getString(CommonVariables.FIELD_FJOBNAME));
                resultMap.put(CommonVariables.FIELD_FJOBTYPE, resultSet.getString(CommonVariables.FIELD_FJOBTYPE));
                resultMap.put(CommonVariables.FIELD_FOPERATOR, resultSet.getString(CommonVariables.FIELD_FOPERATOR));
                resultMap.put(CommonVariables.FIELD_FMASTERWEBURL, resultSet.getString(CommonVariables.FIELD_FMASTERWEBURL));
                resultMap.put(CommonVariables.FIELD_FSTATUS, resultSet.getInt(CommonVariables.FIELD_FSTATUS));
                resultMap.put(CommonVariables.FIELD_FDURATION, resultSet.getLong(CommonVariables.FIELD_FDURATION));
                resultMap.put(CommonVariables.FIELD_FSTARTTIME, new Date(resultSet.getTimestamp(CommonVariables.FIELD_FSTARTTIME).getTime()));
                Timestamp endTime = resultSet.getTimestamp(CommonVariables.FIELD_FENDTIME);
                resultMap.put(CommonVariables.FIELD_FENDTIME, endTime == null ? null : new Date(endTime.getTime()));
                String jobDetails = resultSet.getString(CommonVariables.FIELD_FJOBDETAILS);
                resultMap.put(CommonVariables.FIELD_FJOBDETAILS, jobDetails == null ? " " : jobDetails);
                resultMap.put(CommonVariables.FIELD_FSTATISTICALANALYZE, resultSet.getString(CommonVariables.FIELD_FSTATISTICALANALYZE));
            }
            return null;
        });

        return resultMap;
    }

    @Override
    public void save(Object jobID, Map<String, Object> dataMap) {
        // Reads the existing row before anything is written; an empty result selects the insert
        // branch below.
        Map<String, Object> oldDataMap = this.query(jobID);
        // completeMap leaves every one of the twelve column keys present, possibly with null
        // values. This matters because Map.replace only changes keys that already exist, so
        // without it the replace calls below would do nothing.
        dataMap = this.completeMap(dataMap);
        // The write runs in a new transaction. Any exception inside, including from the database
        // calls, is logged and not rethrown, so callers never see a failure from save.
        try (TXHandle txHandle = TX.requiresNew()) {
            if (oldDataMap != null && !oldDataMap.isEmpty()) {
                // Duration is measured from the stored start time. A repeated running report uses
                // its own start time, while a finished or failed report uses its end time.
                // Example: a stored start of 1000 ms and an end of 6000 ms give FDURATION 5000.
                if (dataMap.get(CommonVariables.FIELD_FSTATUS).equals(CommonVariables.STATUS_RUNNING)) {
                    dataMap.replace(CommonVariables.FIELD_FDURATION, ((Date) (dataMap.get(CommonVariables.FIELD_FSTARTTIME))).getTime() - ((Date) (oldDataMap.get(CommonVariables.FIELD_FSTARTTIME))).getTime());
                } else {
                    dataMap.replace(CommonVariables.FIELD_FDURATION, ((Date) (dataMap.get(CommonVariables.FIELD_FENDTIME))).getTime() - ((Date) (oldDataMap.get(CommonVariables.FIELD_FSTARTTIME))).getTime());
                }
                // These columns keep the values written at the first save, so later reports, which
                // carry no start time, operator or web URL, do not overwrite them with null.
                dataMap.replace(CommonVariables.FIELD_FID, oldDataMap.get(CommonVariables.FIELD_FID));
                dataMap.replace(CommonVariables.FIELD_FSTARTTIME, oldDataMap.get(CommonVariables.FIELD_FSTARTTIME));
                dataMap.replace(CommonVariables.FIELD_FJOBTYPE, oldDataMap.get(CommonVariables.FIELD_FJOBTYPE));
                dataMap.replace(CommonVariables.FIELD_FOPERATOR, oldDataMap.get(CommonVariables.FIELD_FOPERATOR));
                dataMap.replace(CommonVariables.FIELD_FMASTERWEBURL, oldDataMap.get(CommonVariables.FIELD_FMASTERWEBURL));
                DB.update(DBRoute.basedata, updateSql, mapToParamList(dataMap));
            } else {
                // First save: duration is the time elapsed since the supplied start time, near
                // zero when this is called right as the job starts.
                dataMap.replace(CommonVariables.FIELD_FDURATION, System.currentTimeMillis() - ((Date) (dataMap.get(CommonVariables.FIELD_FSTARTTIME))).getTime());
                // Null text columns are stored as a single space rather than null.
                if (dataMap.get(CommonVariables.FIELD_FJOBTYPE) == null){
                    dataMap.replace(CommonVariables.FIELD_FJOBTYPE, " ");
                }
                if (dataMap.get(CommonVariables.FIELD_FOPERATOR) == null){
                    dataMap.replace(CommonVariables.FIELD_FOPERATOR, " ");
                }
                if (dataMap.get(CommonVariables.FIELD_FMASTERWEBURL) == null){
                    dataMap.replace(CommonVariables.FIELD_FMASTERWEBURL, " ");
                }
                // Generates a new primary key for the insert; the key string matches fields[0].
                dataMap.replace("FID", DB.genLongId(CommonVariables.TABLE_NAME));
                DB.execute(DBRoute.basedata, insertSql, mapToParamList(dataMap));
            }
        } catch (Exception e) {
            logger.error("save algox monitor data is failed. ERROR_INFO: ", e);
        }
    }

    private static String getClickUrlPrefix() {
        String domainUrl = UrlService.getDomainContextUrl();
        String urlHost = "";
        int flag = 0;
        for (int i = 0; i < domainUrl.length(); i++) {
            if ('/' == domainUrl.charAt(i)) {
                flag++;
                if (flag == 3) {
                    urlHost = domainUrl.substring(i + 1, domainUrl.length());
                    break;
                }
            }
        }
        return StringUtils.isEmpty(urlHost) ? domainUrl + "/cbs/rt/ax/index?region={region}&&server=/cbs/rt/ax/proxy3/cyh/cbs/algoxfp/#/jobs/" :
                domainUrl + "/cbs/rt/ax/index?region={region}&&server=/" + urlHost + "/cbs/rt/ax/proxy3/cyh/cbs/algoxfp/#/jobs/";
    }

    /**
     * Copies only the twelve columns in fields into a new map, so unknown keys are dropped and
     * missing ones appear with null. A job name longer than 40 characters keeps its last 40; for
     * example, a 50-character name keeps characters 10 to 49.
     */
    private Map<String, Object> completeMap(Map<String, Object> dataMap) {
        Map<String, Object> newDataMap = new HashMap<>(fields.length);
        for (String field : fields) {
            if ("FJOBNAME".equals(field) && dataMap.get(field) != null){
                String jobName = (String)dataMap.get(field);
                jobName = jobName.length() > 40 ? jobName.substring(jobName.length() - 40) : jobName;
                newDataMap.put(field, jobName);
            } else {
                newDataMap.put(field, dataMap.get(field));
            }
        }
        return newDataMap;
    }

    /**
     * Produces bind parameters in fields order, the order both SQL statements expect.
     */
    private Object[] mapToParamList(Map<String, Object> dataMap) {
        Object[] paramList = new Object[fields.length];
        for (int i = 0; i < paramList.length; i++) {
            paramList[i] = dataMap.get(fields[i]);
        }
        return paramList;
    }

    /**
     * Reads the region saved in FJOBTYPE for the job. The last matching row wins, and an empty or
     * absent value gives "default". The one-element array lets the lambda hand its result back.
     */
    private static String getRegionByJobId(Object jobId) {
        String sql = "SELECT FJOBTYPE FROM T_CBS_ALGOX_JOBINST WHERE FJOBID=?";
        String[] region = new String[1];
        DB.query(DBRoute.basedata, sql, new Object[]{jobId}, (resultSet -> {
            while (resultSet.next()) {
                region[0] = resultSet.getString(CommonVariables.FIELD_FJOBTYPE);
            }
            return null;
        }));
        return StringUtils.isEmpty(region[0]) ? "default" : region[0];
    }
}
