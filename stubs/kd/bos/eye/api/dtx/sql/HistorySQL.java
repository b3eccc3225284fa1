// Stand-in of the host platform's enum kd.bos.eye.api.dtx.sql.HistorySQL: the monitor's counts of archived transactions, on H2;
// %s takes the caller's conditions.
package kd.bos.eye.api.dtx.sql;

/**
 * One query sums all seven counts over t_cbs_dtx_archive, another does the same per scene, and the
 * third lists rows with their scene names.
 */
public enum HistorySQL {
    TENANT_VIEW_SQL("select count(1) as totals, sum(case when t.fstatus = 1 and t.fcompensate_status = 0 then 1 else 0 end) as successes, sum(case when t.fstatus = 2 and t.fcompensate_status = 0 then 1 else 0 end) as rollbacks, sum(case when t.fcompensate_status > 0 then 1 else 0 end) as exceptions, sum(case when t.fcompensate_status = 2 then 1 else 0 end) as autoRepairs, sum(case when t.fcompensate_status = 3 then 1 else 0 end) as manualRepairs, sum(case when t.fcompensate_status in (1, 4) then 1 else 0 end) as notRepairs from t_cbs_dtx_archive t where 1=1%s"),
    SCENE_VIEW_SQL("select t.fscenes_tx_id as sceneId, count(1) as totals, sum(case when t.fstatus = 1 and t.fcompensate_status = 0 then 1 else 0 end) as successes, sum(case when t.fstatus = 2 and t.fcompensate_status = 0 then 1 else 0 end) as rollbacks, sum(case when t.fcompensate_status > 0 then 1 else 0 end) as exceptions, sum(case when t.fcompensate_status = 2 then 1 else 0 end) as autoRepairs, sum(case when t.fcompensate_status = 3 then 1 else 0 end) as manualRepairs, sum(case when t.fcompensate_status in (1, 4) then 1 else 0 end) as notRepairs from t_cbs_dtx_archive t where 1=1%s group by t.fscenes_tx_id"),
    NOT_REPAIR_SQL("select t.fxid as xid, s.fname as sceneName, t.fcreate_time as createTime from t_cbs_dtx_archive t left join t_cbs_dtx_tx_scenes s on s.fid = t.fscenes_tx_id where t.fcompensate_status in (1, 4)%s");

    private final String sql;

    HistorySQL(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
