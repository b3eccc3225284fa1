// Stand-in of the host platform's enum kd.bos.eye.api.dtx.sql.CommonSQL: the monitor's counts and lists of the engine's transactions,
// on H2; each ends in a WHERE clause that the caller's conditions extend.
package kd.bos.eye.api.dtx.sql;

/**
 * Each constant holds a count or a row listing over t_cbs_dtx_transaction, chosen by fstatus and
 * fcompensate_status; the listings also left-join the scene's name.
 */
public enum CommonSQL {
    QUERY_TOTAL_SQL("select count(1) as totals from t_cbs_dtx_transaction t where 1=1"),
    QUERY_SUCCESS_SQL("select count(1) as successes from t_cbs_dtx_transaction t where t.fstatus = 1 and t.fcompensate_status = 0"),
    QUERY_ROLLBACK_SQL("select count(1) as rollbacks from t_cbs_dtx_transaction t where t.fstatus = 2 and t.fcompensate_status = 0"),
    QUERY_EXCEPTION_SQL("select count(1) as exceptions from t_cbs_dtx_transaction t where t.fcompensate_status > 0"),
    QUERY_AUTO_REPAIR_SQL("select count(1) as autoRepairs from t_cbs_dtx_transaction t where t.fcompensate_status = 2"),
    QUERY_MANUAL_REPAIR_SQL("select count(1) as manualRepairs from t_cbs_dtx_transaction t where t.fcompensate_status = 3"),
    QUERY_NOT_REPAIR_SQL("select count(1) as notRepairs from t_cbs_dtx_transaction t where t.fcompensate_status in (1, 4)"),
    QUERY_EXCEPTION_INFO_SQL("select t.fxid as xid, s.fname as sceneName, t.fcreate_time as createTime from t_cbs_dtx_transaction t left join t_cbs_dtx_tx_scenes s on s.fid = t.fscenes_tx_id where t.fcompensate_status > 0"),
    QUERY_ROLLBACK_INFO_SQL("select t.fxid as xid, s.fname as sceneName, t.fcreate_time as createTime from t_cbs_dtx_transaction t left join t_cbs_dtx_tx_scenes s on s.fid = t.fscenes_tx_id where t.fstatus = 2 and t.fcompensate_status = 0"),
    QUERY_AUTO_REPAIR_INFO_SQL("select t.fxid as xid, s.fname as sceneName, t.fcreate_time as createTime from t_cbs_dtx_transaction t left join t_cbs_dtx_tx_scenes s on s.fid = t.fscenes_tx_id where t.fcompensate_status = 2"),
    QUERY_MANUAL_REPAIR_INFO_SQL("select t.fxid as xid, s.fname as sceneName, t.fcreate_time as createTime from t_cbs_dtx_transaction t left join t_cbs_dtx_tx_scenes s on s.fid = t.fscenes_tx_id where t.fcompensate_status = 3"),
    QUERY_NOT_REPAIR_INFO_SQL("select t.fxid as xid, s.fname as sceneName, t.fcreate_time as createTime from t_cbs_dtx_transaction t left join t_cbs_dtx_tx_scenes s on s.fid = t.fscenes_tx_id where t.fcompensate_status in (1, 4)");

    private final String sql;

    CommonSQL(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
