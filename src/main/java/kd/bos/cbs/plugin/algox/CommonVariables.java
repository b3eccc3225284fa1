/*
 * Shared names for the job instance table and its columns, and the integer status codes stored in
 * FSTATUS. It also holds the monitor REST path templates, whose {jobID} and {verticeID}
 * placeholders JobProgressListenerImpl fills in before requesting them.
 */
package kd.bos.cbs.plugin.algox;

public class CommonVariables {
    public static final String TABLE_NAME = "T_CBS_ALGOX_JOBINST";

    public static final String FIELD_FID = "FID";
    public static final String FIELD_FJOBID = "FJOBID";
    public static final String FIELD_FJOBNAME = "FJOBNAME";
    public static final String FIELD_FJOBTYPE = "FJOBTYPE";
    public static final String FIELD_FOPERATOR = "FOPERATOR";
    public static final String FIELD_FSTATUS = "FSTATUS";
    public static final String FIELD_FSTARTTIME = "FSTARTTIME";
    public static final String FIELD_FDURATION = "FDURATION";
    public static final String FIELD_FENDTIME = "FENDTIME";
    public static final String FIELD_FJOBDETAILS = "FJOBDETAILS";
    public static final String FIELD_FSTATISTICALANALYZE = "FSTATISTICALANALYZE";
    public static final String FIELD_FMASTERWEBURL = "FMASTERWEBURL";

    /**
     * These are Integer objects compared with equals in AlgoXJobMonitorImpl.save, where only
     * STATUS_RUNNING changes how duration is computed.
     */
    public static final Integer STATUS_FINISHED = 0;
    public static final Integer STATUS_FAILED = 1;
    public static final Integer STATUS_RUNNING = 2;

    /**
     * 请求一个作业的概览信息
     */
    public static final String PATH_JOB = "/jobs/{jobID}";

    /**
     * 请求作业参数
     */
    public static final String PATH_CONFIG = "/jobs/{jobID}/config";

    /**
     * 请求作业异常信息
     */
    public static final String PATH_EXCEPTION = "/jobs/{jobID}/exceptions";

    /**
     * 请求JobVertex指标
     */
    public static final String PATH_VERTICE_METRIC = "/jobs/{jobID}/vertices/{verticeID}/metrics";

    /**
     * 请求某个节点的概览信息
     */
    public static final String PATH_VERTICE = "/jobs/{jobID}/vertices/{verticeID}";
}
