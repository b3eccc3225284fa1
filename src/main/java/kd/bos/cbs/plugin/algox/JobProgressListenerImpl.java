/*
 * Listens for AlgoX job lifecycle events and records each one through the configured
 * AlgoXJobMonitor. onStart saves a running record with the start time and operator. onFailed and
 * onFinished save the end time and final status, together with a JSON snapshot of the job taken
 * from the cluster's monitor REST API for the job's region. getJobDetails builds that snapshot by
 * requesting the job, its config and its exceptions, then each vertex and its metrics, all through
 * httpGet. The region goes into FJOBTYPE, which the monitor later uses to build detail links.
 */
package kd.bos.cbs.plugin.algox;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algox.JobProgressListener;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

public class JobProgressListenerImpl extends JobProgressListener {

    private static final String VERTICE_ID = "{verticeID}";

    private static final String JOB_ID = "{jobID}";

    private static Log logger = LogFactory.getLog(JobProgressListenerImpl.class);

    /**
     * The read timeout in seconds comes from the monitor.proxy.readtimeout system property and is
     * read once when the class loads. The default of 30 becomes 30000 ms in httpGet. A non-numeric
     * value makes Integer.parseInt throw during class initialization.
     */
    private static final int readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "30"));

    /**
     * The start time and operator saved here are kept by the monitor on later saves, which compute
     * duration from this start time.
     */
    protected void onStart(Object jobID, String jobName, String region) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(CommonVariables.FIELD_FJOBID, String.valueOf(jobID));
        dataMap.put(CommonVariables.FIELD_FJOBNAME, jobName);
        dataMap.put(CommonVariables.FIELD_FJOBTYPE, region);
        // This Date is java.sql.Date, which extends java.util.Date, the type the monitor casts
        // these values to.
        dataMap.put(CommonVariables.FIELD_FSTARTTIME, new Date(System.currentTimeMillis()));
        dataMap.put(CommonVariables.FIELD_FSTATUS, CommonVariables.STATUS_RUNNING);
        dataMap.put(CommonVariables.FIELD_FOPERATOR, RequestContext.get().getUserName());
        AlgoXJobMonitorFactory.getAlgoXJobMonitor().save(jobID, dataMap);
    }

    protected void onFailed(Object jobID, String jobName, String region) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(CommonVariables.FIELD_FJOBID, String.valueOf(jobID));
        dataMap.put(CommonVariables.FIELD_FJOBNAME, jobName);
        dataMap.put(CommonVariables.FIELD_FJOBTYPE, region);
        dataMap.put(CommonVariables.FIELD_FENDTIME, new Date(System.currentTimeMillis()));
        dataMap.put(CommonVariables.FIELD_FSTATUS, CommonVariables.STATUS_FAILED);
        // A failure while collecting details is only logged; the record is still saved, without
        // details.
        try {
            dataMap.put(CommonVariables.FIELD_FJOBDETAILS, getJobDetails(jobID, region));
        } catch (Exception e) {
            logger.error("getJobDetails error:", e);
        }
        AlgoXJobMonitorFactory.getAlgoXJobMonitor().save(jobID, dataMap);
    }

    /**
     * Same as onFailed but with the finished status; the monitor then computes duration as end
     * time minus the stored start time.
     */
    protected void onFinished(Object jobID, String jobName, String region) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(CommonVariables.FIELD_FJOBID, String.valueOf(jobID));
        dataMap.put(CommonVariables.FIELD_FJOBNAME, jobName);
        dataMap.put(CommonVariables.FIELD_FJOBTYPE, region);
        dataMap.put(CommonVariables.FIELD_FENDTIME, new Date(System.currentTimeMillis()));
        dataMap.put(CommonVariables.FIELD_FSTATUS, CommonVariables.STATUS_FINISHED);
        try {
            dataMap.put(CommonVariables.FIELD_FJOBDETAILS, getJobDetails(jobID, region));
        } catch (Exception e) {
            logger.error("getJobDetails error:", e);
        }
        AlgoXJobMonitorFactory.getAlgoXJobMonitor().save(jobID, dataMap);
    }

    @SuppressWarnings("unchecked")
    private String getJobDetails(Object jobID, String region) throws Exception {
        String jobIdStr = String.valueOf(jobID);
        Map<String, String> jobDetailsMap = new HashMap<>();

        String jobReqPath = CommonVariables.PATH_JOB.replace(JOB_ID, jobIdStr);
        String jobJson = httpGet(jobReqPath, region);
        jobDetailsMap.put(jobReqPath, jobJson);

        String configReqPath = CommonVariables.PATH_CONFIG.replace(JOB_ID, jobIdStr);
        jobDetailsMap.put(configReqPath, httpGet(configReqPath, region));

        String exceptionReqPath = CommonVariables.PATH_EXCEPTION.replace(JOB_ID, jobIdStr);
        jobDetailsMap.put(exceptionReqPath, httpGet(exceptionReqPath, region));

        if (!StringUtils.isEmpty(jobJson)) {
            Map m = JSONUtils.cast(jobJson, Map.class);
            Object vertices = m.get("vertices");
            if (vertices != null) {
                for (LinkedHashMap<String, String> map : (ArrayList<LinkedHashMap<String, String>>) vertices) {
                    String verticeID = map.get("id");
                    if (verticeID == null) continue;
                    String verticeRequestPath = CommonVariables.PATH_VERTICE.replace(JOB_ID, jobIdStr).replace(VERTICE_ID, verticeID);
                    jobDetailsMap.put(verticeRequestPath, httpGet(verticeRequestPath, region));

                    String verticeMetricReqPath = CommonVariables.PATH_VERTICE_METRIC.replace(JOB_ID, jobIdStr).replace(VERTICE_ID, verticeID);
                    jobDetailsMap.put(verticeMetricReqPath, httpGet(verticeMetricReqPath, region));
                }
            }
        }

        return JSONUtils.toString(jobDetailsMap);
    }

    private String httpGet (String path, String region) throws Exception {
        // Resolves the monitor base URL for the region on every call and appends the path, for
        // example the base plus /jobs/abc/config. The read timeout is converted from seconds to
        // milliseconds.
        String monitorUrl = ClusterFactory.getFactory().getClusterClient().getMonitorUrl(region);
        String reqPath = monitorUrl + path;
        return HttpClientUtils.get(reqPath, 5000, readtimeout * 1000);
    }

}
