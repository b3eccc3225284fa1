// Part of the stand-in host: the distributed-transaction engine (DtxTxDispatchService) over the
// stand-in database: its transactions, log, branches and business bills (stubs/schema/kdtx-engine.sql)
// and the scenes of bos_kdtx_scenes. Manual work on a transaction completes it in its tables.
package kd.bos.standin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.entity.BusinessEntryInfo;
import kd.bos.kdtx.common.entity.TxBranchSceneInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BusinessParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;

public final class DtxEngine implements DtxTxDispatchService {
    public static final DtxEngine SERVICE = new DtxEngine();
    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static final int EXCEPTION = 3;
    private static final int MANUALLY_REPAIRED = 3;

    private DtxEngine() {
    }

    /** A retry (with seq) or a compensation by hand (with fcode) completes a transaction whose second phase failed. */
    @Override
    public CompensateResponse manuallyRetry(List<Map<String, String>> infos) {
        // Nothing is re-executed here. A transaction in exception status (3) is only marked done:
        // rolled back (status 2) when its second phase was a rollback (fsecond_status 1), else
        // committed (status 1). Any other or unknown xid goes to the wrong list.
        CompensateResponse response = new CompensateResponse();
        for (Map<String, String> info : infos) {
            String xid = info.get("xid");
            Map<String, Object> tx = transaction(xid);
            if (tx == null || ((Number) tx.get("fstatus")).intValue() != EXCEPTION) {
                response.getWrongTxList().add(new CompensateResponse.TxInfo(xid));
                continue;
            }
            boolean rollback = ((Number) tx.get("fsecond_status")).intValue() == 1;
            String branch = DB.query(ROUTE, "select fbranch_id from t_cbs_dtx_branch where fxid = ? and fseq = ?",
                    new Object[]{xid, info.get("seq")}, rs -> rs.next() ? rs.getString(1) : null);
            // The compensator's code, name and address are kept only in the log remark.
            String remark = info.containsKey("fcode") ? "compensated by " + info.get("fcode") + " " + info.get("fname") + " " + info.get("fadress")
                    : "retried by hand";
            complete(tx, rollback, "fman_" + (rollback ? "rollback" : "commit") + "_retry_count = fman_" + (rollback ? "rollback" : "commit")
                    + "_retry_count + 1, ", branch, remark);
        }
        return response;
    }

    /** Rolls back TCC transactions still in their first phase. */
    @Override
    public CompensateResponse prepareTimeoutRollback(List<String> xids) {
        // No cancel is called: a TCC transaction still in status 0 is just recorded as rolled
        // back, and anything else is returned as wrong.
        CompensateResponse response = new CompensateResponse();
        for (String xid : xids) {
            Map<String, Object> tx = transaction(xid);
            if (tx == null || ((Number) tx.get("ftx_type")).intValue() != DtxType.TCC.getCode() || ((Number) tx.get("fstatus")).intValue() != 0) {
                response.getWrongTxList().add(new CompensateResponse.TxInfo(xid));
                continue;
            }
            complete(tx, true, "fsecond_status = 1, ", null, "prepare timeout rollback");
        }
        return response;
    }

    private void complete(Map<String, Object> tx, boolean rollback, String set, String branch, String remark) {
        // A transaction never marked for compensation (0) stays 0; any other compensate status
        // becomes 3, manually repaired.
        int compensate = ((Number) tx.get("fcompensate_status")).intValue();
        try (TXHandle h = TX.requiresNew()) {
            DB.update(ROUTE, "update t_cbs_dtx_transaction set " + set + "fstatus = ?, fcompensate_status = ? where fxid = ?",
                    new Object[]{rollback ? 2 : 1, compensate == 0 ? 0 : MANUALLY_REPAIRED, tx.get("fxid")});
            // The log row is fixed to trigger type 2 and result 1, whatever happened.
            DB.update(ROUTE, "insert into t_cbs_dtx_log (fxid, fscenes_tx_id, ftx_type, faction_type, fbranch_xid, fremark, ftrigger_type,"
                    + " ftx_desc, fresult) values (?, ?, ?, ?, ?, ?, 2, ?, 1)", new Object[]{tx.get("fxid"), tx.get("fscenes_tx_id"),
                    tx.get("ftx_type"), (rollback ? ActionType.BRANCH_ROLLBACK : ActionType.BRANCH_COMMIT).getCode(), branch, remark, tx.get("ftx_desc")});
            DB.update(ROUTE, "update t_cbs_dtx_business set flocked = '0' where fxid = ?", new Object[]{tx.get("fxid")});
        }
    }

    private Map<String, Object> transaction(String xid) {
        return DB.query(ROUTE, "select * from t_cbs_dtx_transaction where fxid = ?", new Object[]{xid}, rs -> {
            if (!rs.next()) {
                return null;
            }
            Map<String, Object> row = new java.util.HashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            return row;
        });
    }

    @Override
    public List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam p) {
        // TCC is matched as ftx_type 0 and every other type as non-zero, before the optional
        // filters are appended.
        StringBuilder sql = new StringBuilder("select * from t_cbs_dtx_transaction t where ftx_type ")
                .append(p.getDtxType() == DtxType.TCC ? "= 0" : "<> 0");
        List<Object> params = new ArrayList<>();
        add(sql, params, "fxid = ?", p.getXid(), p.getXid() != null && !p.getXid().isEmpty());
        add(sql, params, "fscenes_tx_id = ?", p.getTxSceneId(), p.getTxSceneId() != 0);
        add(sql, params, "fstatus = ?", p.getStatus(), p.getStatus() >= 0);
        add(sql, params, "fsecond_status = ?", p.getSecondStatus(), p.getSecondStatus() >= 0);
        add(sql, params, "ftx_type = ?", p.getTxType(), p.getTxType() >= 0);
        add(sql, params, "fcreate_time >= ?", p.getTxCreatedTimeFrom(), p.getTxCreatedTimeFrom() != null);
        add(sql, params, "fcreate_time <= ?", p.getTxCreatedTimeTo(), p.getTxCreatedTimeTo() != null);
        add(sql, params, "exists (select 1 from t_cbs_dtx_business b where b.fxid = t.fxid and b.fbusiness_id = ?)", p.getBizId(),
                p.getBizId() != null && !p.getBizId().isEmpty());
        switch (p.getTxListType()) {
            case EXCEPTION_TX_ALL:
                sql.append(" and fcompensate_status > 0");
                break;
            case EXCEPTION_TX_TO_HANDLE:
                sql.append(" and fcompensate_status = 1");
                break;
            case EXCEPTION_TX_HANDEL_SUCCESS:
                sql.append(" and fcompensate_status in (2, 3)");
                break;
            case EXCEPTION_TX_HANDEL_FAIL:
                sql.append(" and fcompensate_status = 4");
                break;
            default:
                break;
        }
        // Paging applies only when split paging is asked for, as LIMIT limit OFFSET start; rows
        // come newest first, with ties ordered by xid.
        sql.append(" order by fcreate_time desc, fxid").append(p.isSplitPage() ? " limit " + p.getLimit() + " offset " + p.getStart() : "");
        return DB.query(ROUTE, sql.toString(), params.toArray(), rs -> {
            List<TxRetryInfo> list = new ArrayList<>();
            while (rs.next()) {
                TxRetryInfo i = new TxRetryInfo();
                i.setXid(rs.getString("fxid"));
                i.setStatus(rs.getInt("fstatus"));
                i.setSecondStatus(rs.getInt("fsecond_status"));
                i.setTxCreatedTime(rs.getTimestamp("fcreate_time"));
                i.setTxSceneId(rs.getLong("fscenes_tx_id"));
                i.setTaskCommitRetryCount(rs.getInt("ftask_commit_retry_count"));
                i.setTaskRollbackRetryCount(rs.getInt("ftask_rollback_retry_count"));
                i.setManCommitRetryCount(rs.getInt("fman_commit_retry_count"));
                i.setManRollbackRetryCount(rs.getInt("fman_rollback_retry_count"));
                i.setTxDesc(rs.getString("ftx_desc"));
                i.setTxType(rs.getString("ftx_type"));
                i.setMode(rs.getString("fmode"));
                i.setParentXid(rs.getString("fparent_xid"));
                i.setSecondBranchSeq((Integer) rs.getObject("fsecond_branch_seq"));
                i.setCompensateStatus(rs.getInt("fcompensate_status"));
                list.add(i);
            }
            return list;
        });
    }

    private static void add(StringBuilder sql, List<Object> params, String condition, Object value, boolean when) {
        if (when) {
            sql.append(" and ").append(condition);
            params.add(value);
        }
    }

    @Override
    public List<TxLogInfo> listTxLog(ListTxLogParam p) {
        StringBuilder sql = new StringBuilder("select * from t_cbs_dtx_log where 1 = 1");
        List<Object> params = new ArrayList<>();
        add(sql, params, "fxid = ?", p.getXid(), p.getXid() != null && !p.getXid().isEmpty());
        add(sql, params, "fscenes_tx_id = ?", p.getTxSceneId(), p.getTxSceneId() != 0);
        add(sql, params, "fcreate_time >= ?", p.getStartTimeFrom(), p.getStartTimeFrom() != null);
        add(sql, params, "fcreate_time <= ?", p.getStartTimeTo(), p.getStartTimeTo() != null);
        add(sql, params, "fbranch_xid = ?", p.getBranchXid(), p.getBranchXid() != null && !p.getBranchXid().isEmpty());
        add(sql, params, "fbranch_desc like ?", "%" + p.getBranchDesc() + "%", p.getBranchDesc() != null && !p.getBranchDesc().isEmpty());
        add(sql, params, "fbranch_clazz like ?", "%" + p.getBranchClazz() + "%", p.getBranchClazz() != null && !p.getBranchClazz().isEmpty());
        add(sql, params, "faction_type = ?", p.getActionType(), p.getActionType() > 0);
        add(sql, params, "ftrigger_type = ?", p.getTriggerType(), p.getTriggerType() > 0);
        add(sql, params, "fresult = ?", p.getStatus(), p.getStatus() > 0);
        sql.append(" order by fid").append(p.isSplitPage() ? " limit " + p.getLimit() + " offset " + p.getStart() : "");
        return DB.query(ROUTE, sql.toString(), params.toArray(), rs -> {
            List<TxLogInfo> list = new ArrayList<>();
            while (rs.next()) {
                TxLogInfo i = new TxLogInfo();
                i.setXid(rs.getString("fxid"));
                i.setTxType(rs.getInt("ftx_type"));
                i.setActionType(rs.getInt("faction_type"));
                i.setBranchClazz(rs.getString("fbranch_clazz"));
                i.setBranchDesc(rs.getString("fbranch_desc"));
                i.setBranchXid(rs.getString("fbranch_xid"));
                i.setRemark(rs.getString("fremark"));
                i.setTriggerType(rs.getString("ftrigger_type"));
                i.setTxDesc(rs.getString("ftx_desc"));
                i.setCreateTime(rs.getTimestamp("fcreate_time"));
                i.setUpdatedTime(rs.getTimestamp("fupdated_time"));
                i.setResult((Integer) rs.getObject("fresult"));
                i.setTraceId(rs.getString("ftraceid"));
                list.add(i);
            }
            return list;
        });
    }

    @Override
    public List<TxSceneInfo> queryTxSceneInfo() {
        return DB.query(ROUTE, "select * from t_cbs_dtx_tx_scenes order by fcode", null, rs -> {
            List<TxSceneInfo> list = new ArrayList<>();
            while (rs.next()) {
                list.add(scene(rs));
            }
            return list;
        });
    }

    private static TxSceneInfo scene(ResultSet rs) throws SQLException {
        TxSceneInfo s = new TxSceneInfo();
        s.setId(rs.getString("fid"));
        s.setCode(rs.getString("fcode"));
        s.setName(rs.getString("fname"));
        s.setApp(rs.getString("fapp"));
        s.setRemark(rs.getString("fremark"));
        return s;
    }

    /** Writes the scene (a new one when it has no id) and replaces its branch rows, in one transaction. */
    @Override
    public void insertOrUpdateTxSceneInfo(TxSceneInfo info) {
        // One new transaction covers the scene row and its branch rows, which are deleted and
        // rewritten with sequence numbers counting from 1.
        try (TXHandle h = TX.requiresNew()) {
            long id;
            if (info.getId() == null || info.getId().isEmpty()) {
                id = DB.genGlobalLongId();
                DB.update(ROUTE, "insert into t_cbs_dtx_tx_scenes (fid, fcode, fname, fapp, fremark) values (?, ?, ?, ?, ?)",
                        new Object[]{id, info.getCode(), info.getName(), info.getApp(), info.getRemark()});
            } else {
                id = Long.parseLong(info.getId());
                DB.update(ROUTE, "update t_cbs_dtx_tx_scenes set fcode = ?, fname = ?, fapp = ?, fremark = ? where fid = ?",
                        new Object[]{info.getCode(), info.getName(), info.getApp(), info.getRemark(), id});
            }
            DB.update(ROUTE, "delete from t_cbs_dtx_tx_branch_scenes where fid = ?", new Object[]{id});
            int seq = 1;
            for (TxBranchSceneInfo b : info.getBranchSceneInfoList() == null ? new ArrayList<TxBranchSceneInfo>() : info.getBranchSceneInfoList()) {
                DB.update(ROUTE, "insert into t_cbs_dtx_tx_branch_scenes (fentryid, fid, fseq, fb_code, fb_desc, fb_remark) values (?, ?, ?, ?, ?, ?)",
                        new Object[]{DB.genGlobalLongId(), id, seq++, b.getCode(), b.getName(), b.getRemark()});
            }
            Journal.add("dtx scene " + id + " " + info.getCode() + " written with " + (seq - 1) + " branches");
        }
    }

    @Override
    public TxSceneInfo getTxSceneInfoById(String id) {
        // The id must be numeric; Long.parseLong throws otherwise.
        TxSceneInfo s = DB.query(ROUTE, "select * from t_cbs_dtx_tx_scenes where fid = ?", new Object[]{Long.parseLong(id)},
                rs -> rs.next() ? scene(rs) : null);
        if (s != null) {
            s.setBranchSceneInfoList(DB.query(ROUTE, "select * from t_cbs_dtx_tx_branch_scenes where fid = ? order by fseq",
                    new Object[]{Long.parseLong(id)}, rs -> {
                        List<TxBranchSceneInfo> list = new ArrayList<>();
                        while (rs.next()) {
                            TxBranchSceneInfo b = new TxBranchSceneInfo();
                            b.setCode(rs.getString("fb_code"));
                            b.setName(rs.getString("fb_desc"));
                            b.setRemark(rs.getString("fb_remark"));
                            list.add(b);
                        }
                        return list;
                    }));
        }
        return s;
    }

    /** Releases the bill locks of a transaction that has not ended; refuses with the reason otherwise. */
    @Override
    public void unlockBusinessOrder(String xid) {
        Map<String, Object> tx = transaction(xid);
        if (tx == null) {
            throw new KdtxException("事务[" + xid + "]不存在");
        }
        int status = ((Number) tx.get("fstatus")).intValue();
        // Only status 1 and 2 count as ended; others, including exception status 3, may still be
        // unlocked.
        if (status == 1 || status == 2) {
            throw new KdtxException("事务[" + xid + "]已结束，没有锁定的业务单据");
        }
        // Only bills still locked ('1') count; when none is unlocked, the exception is thrown.
        if (DB.update(ROUTE, "update t_cbs_dtx_business set flocked = '0' where fxid = ? and flocked = '1'", new Object[]{xid}) == 0) {
            throw new KdtxException("事务[" + xid + "]没有锁定的业务单据");
        }
    }

    @Override
    public List<BusinessEntryInfo> queryBusinessEntry(BusinessParam p) {
        StringBuilder sql = new StringBuilder("select * from t_cbs_dtx_business where 1 = 1");
        List<Object> params = new ArrayList<>();
        add(sql, params, "fxid = ?", p.getXid(), p.getXid() != null && !p.getXid().isEmpty());
        add(sql, params, "fbusiness_type = ?", p.getBusinessType(), p.getBusinessType() != null && !p.getBusinessType().isEmpty());
        add(sql, params, "fbusiness_id = ?", p.getBusinessId(), p.getBusinessId() != null && !p.getBusinessId().isEmpty());
        add(sql, params, "fcreate_time >= ?", p.getCreateTimeFrom(), p.getCreateTimeFrom() != null);
        add(sql, params, "fcreate_time <= ?", p.getCreateTimeTo(), p.getCreateTimeTo() != null);
        // A limit size of 0 or less returns every matching row.
        sql.append(" order by fcreate_time").append(p.getLimitSize() > 0 ? " limit " + p.getLimitSize() : "");
        return DB.query(ROUTE, sql.toString(), params.toArray(), rs -> {
            List<BusinessEntryInfo> list = new ArrayList<>();
            while (rs.next()) {
                BusinessEntryInfo i = new BusinessEntryInfo();
                i.setXid(rs.getString("fxid"));
                i.setBranchId(rs.getString("fbranch_id"));
                i.setBusinessType(rs.getString("fbusiness_type"));
                i.setBusinessId(rs.getString("fbusiness_id"));
                i.setCreateTime(rs.getTimestamp("fcreate_time"));
                list.add(i);
            }
            return list;
        });
    }
}
