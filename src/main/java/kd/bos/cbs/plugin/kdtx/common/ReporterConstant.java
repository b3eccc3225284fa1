/*
 * Collects the form, control, parameter and column keys for the statistics reporter page, the
 * option values those parameters take, and ordered column lists that decide which counters a
 * reporter row holds. The overview and per-scene views share the same counters and differ only in
 * the leading scene id and scene name columns.
 */
package kd.bos.cbs.plugin.kdtx.common;

import java.time.format.DateTimeFormatter;

/**
 * @Description 数据统计基本信息属性常量
 */
public class ReporterConstant {

    public static final String ENTITY_NUMBER = "kdtx_reporter";

    public static final String REPORTER_FILTER_NUMBER = "reportcommfilterpanelap";

    /**
     * Paired with REPORTER_VIEW_OVERVIEW and REPORTER_VIEW_SCENEVIEW, which are the view values
     * declared below.
     */
    public static final String REPORTER_VIEW_PARAM = "reporter_view";

    /**
     * Paired with REPORTER_TYPE_REALTIME and REPORTER_TYPE_HISTORY below.
     */
    public static final String REPORTER_TYPE_PARAM = "reporter_type";

    public static final String TX_TYPE_PARAM = "tx_type";

    public static final String TX_SCENE_PARAM = "tx_scene";

    public static final String DATE_PARAM = "daterange";

    /**
     * Built by concatenation, giving "daterange_startdate"; END_DATE_PARAM likewise gives
     * "daterange_enddate".
     */
    public static final String START_DATE_PARAM = DATE_PARAM + "_startdate";

    public static final String END_DATE_PARAM = DATE_PARAM + "_enddate";

    public static final String REPORTER_VIEW_OVERVIEW = "overview";

    public static final String REPORTER_VIEW_SCENEVIEW = "sceneview";

    public static final String REPORTER_TYPE_REALTIME = "realtime";

    public static final String REPORTER_TYPE_HISTORY = "history";

    /**
     * Transaction type codes are kept as strings, e.g. "0" for TCC, so they compare with string
     * equality rather than as numbers.
     */
    public static final String TX_TYPE_ALL = "-1";

    public static final String TX_TYPE_TCC = "0";

    public static final String TX_TYPE_EC = "1";

    public static final String TX_TYPE_MQ = "2";

    public static final String REPORTER_LIST_NUMBER = "reportlistap";

    public static final String SCENE_NAME_COLUMN = "scene_name";

    public static final String SCENE_ID_COLUMN = "scene_id";

    public static final String TOTAL_COLUMN = "total";

    public static final String SUCCESS_COLUMN = "success";

    public static final String EXCEPTION_COLUMN = "exception";

    public static final String ROLLBACK_COLUMN = "rollback";

    public static final String AUTO_REPAIR_COLUMN = "auto_repair";

    public static final String MANUAL_REPAIR_COLUMN = "manual_repair";

    public static final String NOT_REPAIR_COLUMN = "not_repair";

    /**
     * Card panel holding the summary tags declared below.
     */
    public static final String CARD_NUMBER = "cardpanelap";

    public static final String TOTAL_TAG = "total_tag";

    public static final String SUCCESS_TAG = "success_tag";

    public static final String AUTO_REPAIR_TAG = "auto_repair_tag";

    public static final String MANUAL_REPAIR_TAG = "manual_repair_tag";

    /**
     * Date-only pattern, so a formatted value carries no time part, unlike
     * Constant.DATE_FORMAT_PATTERN.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Column order for counter rows. The WITHOUT_EXCEPTION variant drops only the exception
     * column, leaving six of the seven.
     */
    public static final String[] REPORTER_FIELDS = {TOTAL_COLUMN, SUCCESS_COLUMN, EXCEPTION_COLUMN, ROLLBACK_COLUMN,
            AUTO_REPAIR_COLUMN, MANUAL_REPAIR_COLUMN, NOT_REPAIR_COLUMN};

    public static final String[] REPORTER_FIELDS_WITHOUT_EXCEPTION = {TOTAL_COLUMN, SUCCESS_COLUMN, ROLLBACK_COLUMN,
            AUTO_REPAIR_COLUMN, MANUAL_REPAIR_COLUMN, NOT_REPAIR_COLUMN};

    /**
     * The scene variants put scene_id and scene_name before the same counters, giving nine
     * columns, or eight without exception.
     */
    public static final String[] SCENE_REPORTER_FIELDS = {SCENE_ID_COLUMN, SCENE_NAME_COLUMN, TOTAL_COLUMN, SUCCESS_COLUMN, EXCEPTION_COLUMN, ROLLBACK_COLUMN,
            AUTO_REPAIR_COLUMN, MANUAL_REPAIR_COLUMN, NOT_REPAIR_COLUMN};

    public static final String[] SCENE_REPORTER_FIELDS_WITHOUT_EXCEPTION = {SCENE_ID_COLUMN, SCENE_NAME_COLUMN, TOTAL_COLUMN, SUCCESS_COLUMN, ROLLBACK_COLUMN,
            AUTO_REPAIR_COLUMN, MANUAL_REPAIR_COLUMN, NOT_REPAIR_COLUMN};
}
