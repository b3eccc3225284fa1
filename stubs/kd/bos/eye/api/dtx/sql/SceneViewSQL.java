// Stand-in of the host platform's enum kd.bos.eye.api.dtx.sql.SceneViewSQL: the monitor's counts by scene, on H2; %s takes the
// caller's conditions.
package kd.bos.eye.api.dtx.sql;

/**
 * Each query counts one status class of t_cbs_dtx_transaction rows per fscenes_tx_id, with the %s
 * placed before group by.
 */
public enum SceneViewSQL {
    QUERY_TOTAL_SQL("select t.fscenes_tx_id as sceneId, count(1) as totals from t_cbs_dtx_transaction t where 1=1%s group by t.fscenes_tx_id"),
    QUERY_SUCCESS_SQL("select t.fscenes_tx_id as sceneId, count(1) as successes from t_cbs_dtx_transaction t where t.fstatus = 1 and t.fcompensate_status = 0%s group by t.fscenes_tx_id"),
    QUERY_ROLLBACK_SQL("select t.fscenes_tx_id as sceneId, count(1) as rollbacks from t_cbs_dtx_transaction t where t.fstatus = 2 and t.fcompensate_status = 0%s group by t.fscenes_tx_id"),
    QUERY_EXCEPTION_SQL("select t.fscenes_tx_id as sceneId, count(1) as exceptions from t_cbs_dtx_transaction t where t.fcompensate_status > 0%s group by t.fscenes_tx_id"),
    QUERY_AUTO_REPAIR_SQL("select t.fscenes_tx_id as sceneId, count(1) as autoRepairs from t_cbs_dtx_transaction t where t.fcompensate_status = 2%s group by t.fscenes_tx_id"),
    QUERY_MANUAL_REPAIR_SQL("select t.fscenes_tx_id as sceneId, count(1) as manualRepairs from t_cbs_dtx_transaction t where t.fcompensate_status = 3%s group by t.fscenes_tx_id"),
    QUERY_NOT_REPAIR_SQL("select t.fscenes_tx_id as sceneId, count(1) as notRepairs from t_cbs_dtx_transaction t where t.fcompensate_status in (1, 4)%s group by t.fscenes_tx_id");

    private final String sql;

    SceneViewSQL(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
