// Stand-in of the host platform's class kd.bos.dts.service.DtsService: the data-transfer service. The
// stand-in host is one node, the master; runOnce (the launcher's "dts") takes the config changes
// queued for it and syncs every enabled config that has no snapshot yet.
package kd.bos.dts.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bdsync.BDSyncImpl;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.mq.support.QueueManager;
import kd.bos.standin.Journal;

public class DtsService {
    public static boolean isMaster() {
        return true;
    }

    public static void runOnce() {
        if (!DtsUtils.dtsEnable()) {
            Journal.add("dts: off (dts.sync.enable)");
            return;
        }
        for (Object message : QueueManager.take("dts", DtsMQueueDefManager.INIT_CONFIG_QUEUE)) {
            Object change = ((Map<?, ?>) message).get("dts_config_change_key");
            if (change instanceof SyncConfigCompareInfo || change instanceof Map) {
                // in memory the message holds the object, from the broker its JSON
                long id = change instanceof Map ? Long.parseLong(String.valueOf(((Map<?, ?>) change).get("configId")))
                        : ((SyncConfigCompareInfo) change).getConfigId();
                String[] status = DtsSnapConfigDao.instance.getStatus(id);
                boolean enabled = DB.query(DBRoute.basedata, "SELECT 1 FROM T_DTS_DATASYNCCONFIG WHERE fid = ? AND fenable = '1'",
                        new Object[]{id}, rs -> rs.next());
                if (enabled || status == null) {
                    DtsSnapConfigDao.instance.deleteSnapshot(id);
                } else {
                    DtsSnapConfigDao.instance.saveSnapshot(id, status[0], status[1]);
                }
                Journal.add("dts: config changed " + change);
            }
        }
        List<Object[]> pending = DB.query(DBRoute.basedata, "SELECT c.fid, c.fentitynumber, c.fbusinesstype, c.fdestinationtype, c.fregion"
                + " FROM T_DTS_DATASYNCCONFIG c WHERE c.fenable = '1' AND NOT EXISTS (SELECT 1 FROM t_dts_syncconfigsnapshot s WHERE s.fid = c.fid)"
                + " ORDER BY c.fid", rs -> {
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)});
                    }
                    return rows;
                });
        for (Object[] c : pending) {
            long id = (Long) c[0];
            DestinationRuleConfig config = new DestinationRuleConfig((String) c[2], (String) c[4], (String) c[3], (String) c[1]);
            if ("businessdb".equals(config.getDestinationType())) {
                for (String region : config.getRegions()) {
                    BDSyncImpl.sync(id, config.getEntityNumber(), DBRoute.of(region));
                }
            } else if ("fulltext".equals(config.getDestinationType())) {
                Map<String, Object> ret = Checker.checkAndRepair(config);
                if (!"1".equals(ret.get("status"))) {
                    DtsStatusQuery.get().log(config.getEntityNumber(), config.getBusinessType(), config.getDestinationType(),
                            String.join(",", config.getRegions()), "failed", 0, String.valueOf(ret.get("msg")));
                }
                DtsSnapConfigDao.instance.saveSnapshot(id, "1".equals(ret.get("status")) ? "SUCCESS" : "FAILED", String.valueOf(ret.get("msg")));
            } else {
                DtsSnapConfigDao.instance.saveSnapshot(id, "FAILED", "unsupported destination " + config.getDestinationType());
                DtsStatusQuery.get().log(config.getEntityNumber(), config.getBusinessType(), config.getDestinationType(), String.join(",", config.getRegions()), "failed", 0,
                        "unsupported destination " + config.getDestinationType());
            }
            Journal.add("dts: synced " + config.getEntityNumber() + " to " + config.getDestinationType() + " " + config.getRegions());
        }
    }
}
