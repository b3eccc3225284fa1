/*
 * Keys and column names for the global transaction status reporter. It reuses the statistics
 * reporter's date parameter prefix, so both pages read the same date range keys.
 */
package kd.bos.cbs.plugin.kdtx.common;

import java.time.format.DateTimeFormatter;

/**
 * @Description 全局事务状态报表常量
 */
public class TXDetailReporterConstant {

    public static final String ENTITY_NUMBER = "kdtx_detail_reporter";

    public static final String REPORTER_FILTER_NUMBER = "reportfilterap";

    public static final String REPORTER_TYPE_PARAM = "reporter_type";

    public static final String TX_TYPE_PARAM = "tx_type";

    public static final String TX_SCENE_PARAM = "tx_scene";

    public static final String TX_STATUS_TYPE_PARAM = "tx_status_type";

    /**
     * Resolves to "daterange_startdate", the same value as ReporterConstant.START_DATE_PARAM.
     */
    public static final String START_DATE_PARAM = ReporterConstant.DATE_PARAM + "_startdate";

    public static final String END_DATE_PARAM = ReporterConstant.DATE_PARAM + "_enddate";

    public static final String REPORTER_TYPE_REALTIME = "realtime";

    public static final String REPORTER_TYPE_HISTORY = "history";

   public static final String REPORTER_LIST_NUMBER = "reportlistap";

    public final static String XID_COLUMN = "xid";
    public final static String SCENE_COLUMN = "scene_name";
    public final static String CREATE_TIME = "create_time";

    /**
     * Three columns in display order: transaction id, scene name and creation time.
     */
    public static final String[] REPORTER_FIELDS = {XID_COLUMN, SCENE_COLUMN,CREATE_TIME};

    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

}
