/*
 * Collects the string keys shared by the DTS status and MQ monitoring pages: tab, toolbar and
 * button identifiers, column keys for each list, detail form ids, SQL over T_DTS_DATASYNCCONFIG
 * and t_dts_check_record, and lock key paths. The check query left-joins configs to their records,
 * so an enabled fulltext config with no record still appears, with null check columns. The
 * check-record SQL treats fstatus 0 and 1 as check tasks and 4 and 5 as repair tasks, so these
 * numbers must match whatever writes fstatus.
 */
package kd.bos.cbs.plugin.dts.common;

/**
 * 获取站点状态插件及DTS监控MQ状态插件使用的常量
 *
 */
public interface DtsConstants {

    /**
     * 站点状态页签
     */
    String TAB_ADDR_STATUS = "tab_addr_status";

    /**
     * 同步状态列表页签
     */
    String TAB_STATUS_LIST = "tab_status_list";

    /**
     * MQ状态列表页签
     */
    String TAB_MQ_LIST = "tab_mq_list";

    /**
     * 异常信息列表页签
     */
    String TAB_EXCEPTION = "tab_exception";

    /**
     * 完整性检查和修复页签
     */
    String TAB_CHECK_REPAIR = "tab_check_repair";

    /**
     * 同步日志
     */
    String TAB_LOG = "tab_log";

    /**
     * 序号
     */
    String LIST_SEQ = "seq";

    /**
     * 站点状态工具栏
     */
    String TOOL_ADDR_STATUS = "toolbarap_addr_status";

    /**
     * MQ状态工具栏
     */
    String TOOL_MQ_INFO = "toolbarap_MQ_INFO";

    /**
     * 同步状态工具栏
     */
    String TOOL_STATUS_LIST = "toolbarap_status_list";

    /**
     * 异常信息工具栏
     */
    String TOOL_EXC_LIST = "toolbarap_exc_info";

    /**
     * 完整性检查
     */
    String TOOL_CHECK = "toolbarap_check";

    /**
     * 完整性修复
     */
    String TOOL_REPAIR = "toolbarap_repair";

    /**
     * 查询日志
     */
    String TOOL_LOG_INFO = "toolbarap_log_info";

    /**
     * 刷新同步状态列表页面
     */
    String BUTTON_REFRESH_STATUS_LIST = "reflush_status_list";

    /**
     * 刷新MQ状态列表页面
     */
    String BUTTON_REFRESH_MQ_INFO = "reflush_mq_info";

    /**
     * 刷新站点状态列表页面
     */
    String BUTTON_REFRESH_ADDR_STATUS = "reflush_addr_status";

    /**
     * 按钮查询单据异常信息
     */
    String BUTTON_SEARCH_EXC_INFO = "search_exc_info";

    /**
     * 开启完整性检查
     */
    String BUTTON_CHECK_CONFIG = "check_config";

    /**
     * 开始完整性修复
     */
    String BUTTON_REPAIR_CONFIG = "repair_config";

    /**
     * 刷新完整性列表界面
     */
    String BUTTON_FLUSH_CONFIG = "flush_config";

    /**
     * 按钮查询日志信息
     */
    String BUTTON_SEARCH_LOG_INFO = "search_log_info";

    /**
     * 刷新完整性检查列表
     */
    String BUTTON_REFLUSH_CHECK_LIST = "reflush_check_list";


    //单据IDE
    /**
     * 单据编码
     */
    String KEY_ADDR_ENTITY_NUMBER = "entitynumber";

    /**
     * 站点类型编码
     */
    String KEY_ADDR_DESTINATIONTYPE = "destinationtype";

    /**
     * 站点类型名称
     */
    String KEY_ADDR_DESTINATIONTYPE_NAME = "destinationtype_name";

    /**
     * 单据名称
     */
    String KEY_ADDR_ENTITYNAME = "entityname";

    /**
     * 业务对象类型编码
     */
    String KEY_ADDR_BUSINESSTYPE = "businesstype";

    /**
     * 业务对象类型名称
     */
    String KEY_ADDR_BUSINESSTYPE_NAME = "businesstype_name";

    /**
     * 地区编码
     */
    String KEY_ADDR_REGIONS = "regions";

    /**
     * 是否启用
     */
    String KEY_ADDR_ENABLE = "enable";

    /**
     * 数据地址状态
     */
    String KEY_ADDR_REGIONSTATUS = "regionstatus";

    /**
     * 数据地址状态描述
     */
    String KEY_ADDR_REGIONSTATUSDESC = "regionstatusdesc";

    /**
     * 同步规则配置
     */
    String KEY_ADDR_MAPPINGRULE = "mappingrule";

    /**
     * Column keys for the sync status list; KEY_REGIONSTATUS has the same string as
     * KEY_ADDR_REGIONSTATUS, so both resolve to one control key.
     */
    String KEY_ENTITY_NUMBER = "entity_number";
    String KEY_ENTITY_NAME = "entity_name";
    String KEY_DESTINATION_TYPE = "destination_type";
    String KEY_DESTINATION_TYPE_NAME = "destination_type_name";
    String KEY_BUSINESS_TYPE = "business_type";
    String KEY_BUSINESS_TYPE_NAME = "business_type_name";
    String KEY_REGION = "region";
    String KEY_REGIONSTATUS = "regionstatus";
    String KEY_REGIONSTATUS_DESC = "regionstatus_desc";
    String KEY_DTS_TIMESTAP = "dts_timestap";
    String KEY_DTS_EXCEPTION = "dts_exception";
    String KEY_DTS_STATUS = "dts_status";


    /**
     * Throughput column keys for the status list, used alongside the count and delay keys below.
     */
    String KEY_TPS = "dts_tps";
    String KEY_TPS_INSERT = "dts_tps_insert";
    String KEY_TPS_UPDATE = "dts_tps_update";
    String KEY_TPS_DELETE = "dts_tps_delete";
    /**
     * 数据数量
     */
    String KEY_TPS_COUNT = "dts_count";

    /**
     * 数据滞后时间
     */
    String KEY_TPS_DELAY = "dts_tps_delay";

    /**
     * 同步状态描述
     */
    String KEY_DTS_STATUS_DESCRIPTION = "dts_status_description";

    /**
     * 单据IDE
     */
    String KEY_ENTITY_INFO = "entity_info";

    /**
     * 同步地区-单据
     */
    String KEY_REGION_INFO = "region_info";

    /**
     * 站点状态列表
     */
    String KEY_ENTRYENTITY_ADDR_STATUS = "entryentity_addr_status";

    /**
     * 同步状态列表
     */
    String KEY_ENTRYENTITY_STATUS_LIST = "entryentity_status_list";

    /**
     * MQ信息列表
     */
    String KEY_ENTRYENTITY_MQ_LIST = "entryentity_mq_list";

    /**
     * 异常信息列表
     */
    String KEY_ENTRYENTITY_EXC_LIST = "entryentity_exc_list";

    /**
     * 完整性检查列表
     */
    String KEY_ENTRYENTITY_CHECK_LIST = "entryentity_check_list";

    /**
     * 完整性修复列表
     */
    String KEY_ENTRYENTITY_REPAIR_LIST = "entryentity_repair_list";

    /**
     * 日志列表
     */
    String KEY_ENTRYENTITY_LOG_LIST = "entryentity_log_list";

    /**
     * DTS同步状态详情
     */
    String FORMID_DTS_STATUS_DETAIL = "dts_status_detail";


    /**
     * DTS同步状态详情TPS
     */
    String FORMID_DTS_TPS_DETAIL = "dts_tps_detail";

    /**
     * 队列名称
     */
    String KEY_QUEUE_NAME = "queuename";

    /**
     * 虚拟主机
     */
    String KEY_VHOST = "vhost";

    /**
     * 消费者
     */
    String KEY_CONSUMER = "consumer";

    /**
     * 消息总数
     */
    String KEY_MESSAGE_TOTAL = "total";

    /**
     * 消息待消费
     */
    String KEY_MESSAGE_READY = "ready";

    /**
     * 消息未确认
     */
    String KEY_MESSAGE_UNACKNOWLEDGED = "unacknowledged";


    /**
     * Reads every sync config row, enabled or not, with its columns in the order listed; any
     * caller that reads by index depends on that order.
     */
    String sql = "SELECT fentitynumber,"
            + "fbusinesstype,"
            + "fdestinationtype,"
            + "fregion,"
            + "fenable,"
            + "fmappingrule "
            + "FROM T_DTS_DATASYNCCONFIG";

    /**
     * 查询匹配的检查数据
     */
    String sql_needCheck = "SELECT dd.fid,dd.fentitynumber,dd.fbusinesstype,dd.fdestinationtype," +
            "dd.fregion,dcr.fcheck_time,dcr.fcheck_result,dcr.fid as fcheck_record_id " +
            "FROM T_DTS_DATASYNCCONFIG as dd " +
            //检查历史任务
            "left join t_dts_check_record as dcr  " +
            "on dd.fid=dcr.fdts_config_id " +
            "WHERE dd.fenable='1' " +
            "and dd.fdestinationtype in ('fulltext') " +
            "order by dd.fid";

    /**
     * The placeholders bind, in order, the record id, the config id, the result and the status;
     * the database's now() fills fcheck_time.
     */
    String sql_insertCheckRecord = "insert into t_dts_check_record(fid," +
            "fdts_config_id,fcheck_result,fstatus,fcheck_time) values(?,?,?,?,now())";


    /**
     * The placeholders bind the result, the status and then the record id; fcheck_time is left
     * unchanged.
     */
    String sql_updateCheckRecord = "update t_dts_check_record set " +
            "fcheck_result=?,fstatus=?" +
            " where fid=?";

    /**
     * Takes the same parameters as sql_updateCheckRecord, but also stamps fcheck_time with the
     * database time.
     */
    String sql_updateCheckRecordAndCheckTime = "update t_dts_check_record set " +
            "fcheck_result=?,fstatus=?,fcheck_time=now()" +
            " where fid=?";

    /**
     * Although written as a left join, the WHERE test on dcr.fstatus drops configs that have no
     * check record. Only configs with a record in status 4 or 5 are returned, and the last column
     * is that record's id.
     */
    String SQL_REPAIR_TASK = "SELECT dd.fentitynumber,dd.fbusinesstype," +
            "dd.fdestinationtype,dd.fregion,dcr.fid " +
            " from t_dts_datasyncconfig dd left join t_dts_check_record dcr on " +
            "dd.fid = dcr.fdts_config_id where dcr.fstatus = 4 or dcr.fstatus = 5";

    /**
     * Has the same shape as SQL_REPAIR_TASK, but selects records in status 0 or 1.
     */
    String SQL_CHECK_TASK = "SELECT dd.fentitynumber,dd.fbusinesstype," +
            "dd.fdestinationtype,dd.fregion,dcr.fid " +
            "from t_dts_datasyncconfig dd left join t_dts_check_record dcr on " +
            "dd.fid = dcr.fdts_config_id where dcr.fstatus = 0 or dcr.fstatus = 1";

    /**
     * Takes one parameter, the config id, and returns the status of every check record for that
     * config; the result may be empty.
     */
    String SQL_CHECK_1 = "select fstatus from t_dts_check_record " +
            "where fdts_config_id=?";

    /**
     * An existence probe: any row means at least one record is in status 0 or 1. SQL_REPAIR_1 does
     * the same for status 4 or 5.
     */
    String SQL_CHECK_2 = "select 1 from t_dts_check_record " +
            "where fstatus=0 or fstatus=1";

    String SQL_REPAIR_1 = "select 1 from t_dts_check_record " +
            "where fstatus=4 or fstatus=5";

    /**
     * Keys for the entity TPS and sync detail entries and for their count columns.
     */
    String KEY_ENTITY_TPS_DETAIL = "entity_tps_detail";
    String KEY_ENTITY_SYNC_DETAIL = "entity_sync_detail";
    String KEY_TPS_NAME = "tps_name";
    String KEY_TPS_SYNCED = "tps_synced_total";
    String KEY_TPS_SENDED = "tps_sended_total";
    String KEY_INSERT_COUNT = "insert_count";
    String KEY_UPDATE_COUNT = "update_count";
    String KEY_DELETE_COUNT = "delete_count";


    /**
     * Exception list keys; KEY_EXC_EXCEPTION has the same value as KEY_DTS_EXCEPTION, so both name
     * one control.
     */
    String KEY_EXC_ENTITY_NUMBER = "exc_entity_number";
    String KEY_EXC_ENTITY_NAME = "exc_entity_name";
    String KEY_EXC_DESTINATION_TYPE = "exc_destination_type";
    String KEY_EXC_REGION = "exc_region";
    String KEY_EXC_TIMESTAP = "exc_dts_timestap";
    String KEY_EXC_BUSINESSTYPE = "exc_businesstype";
    String KEY_EXC_EXCEPTION = "dts_exception";
    String KEY_EXC_COMBO = "combofield_exc";
    String KEY_EXC_TYPE_COMBO = "combofield_exc_type";
    String KEY_LOG_COMBO = "combofield_log";
    String KEY_LOG_TYPE_COMBO = "combofield_log_type";

    String KEY_DATE_RANGE = "exc_data_range";


    String CHECK_ENTITY_NAME = "check_entity_name";
    String CHECK_ENTITY_NUMBER = "check_entity_number";
    String CHECK_BUSINESS_NAME = "check_business_name";
    String CHECK_BUSINESS_TYPE = "check_business_type";
    String CHECK_DESTINATION_NAME = "check_destination_name";
    String CHECK_DESTINATION_TYPE = "check_destination_type";
    String CHECK_DTS_ID = "check_dts_id";

    String CHECK_REGION = "check_region";
    String CHECK_RESILT = "check_result";
    String CHECK_TIME = "check_time";


    /**
     * Column keys for the integrity repair list; they mirror the check list keys but have no id or
     * time fields.
     */
    String REPAIR_ENTITY_NAME = "repair_entity_name";
    String REPAIR_ENTITY_NUMBER = "repair_entity_number";
    String REPAIR_BUSINESS_NAME = "repair_business_name";
    String REPAIR_BUSINESS_TYPE = "repair_business_type";
    String REPAIR_DESTINATION_NAME = "repair_destination_name";
    String REPAIR_DESTINATION_TYPE = "repair_destination_type";
    String REPAIR_REGION = "repair_region";
    String REPAIR_RESULT = "repair_result";

    //同步日志
    String LOG_DTS_TIMESTAP = "log_dts_timestap";
    String LOG_BUSINESSTYPE = "log_budinesstype";
    String LOG_DTS_OPTYPE = "log_dts_optype";
    String LOG_DTS_LOGTYPE = "log_dts_logtype";
    String LOG_DTS_STATUS = "log_dts_status";
    String LOG_DTS_COUNT = "log_dts_count";
    String LOG_DTS_EXCEPTION = "log_dts_exception";
    String LOG_DESTINATION_TYPE = "log_destinationtype";
    String LOG_ENTITY_NUMBER = "log_entity_number";

    String CHECK_RECORD_ID = "check_record_id";

    /**
     * Lock key paths for check and repair; because the strings differ, holding one does not block
     * the other.
     */
    String DLOCK_CHECK_KEY = "/dlock/dts/monitor/config/check";
    String DLOCK_REPAIR_KEY = "/dlock/dts/monitor/config/repair";

}
