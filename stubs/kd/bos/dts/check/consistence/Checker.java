// Stand-in of the host platform's class kd.bos.dts.check.consistence.Checker: compares an entity's
// records with what a destination holds, and repairs it. A full-text region's documents are kept in
// the stand-in's document store (t_dts_fulltext_doc), one a record, of the config's sync fields.
package kd.bos.dts.check.consistence;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.bdsync.BDSyncCheckMsg;
import kd.bos.bdsync.BDSyncImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.check.address.DestinationChecker;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Store;

public class Checker {
    /** status "1" and msg when the destination holds the entity's data, else status "0" and what differs. */
    public static Map<String, String> check(DestinationRuleConfig config) {
        StringBuilder msg = new StringBuilder();
        for (String region : config.getRegions()) {
            String diff = diff(config, region);
            if (diff != null) {
                msg.append(msg.length() == 0 ? "" : "; ").append(region).append(": ").append(diff);
            }
        }
        Map<String, String> ret = new HashMap<>();
        ret.put("status", msg.length() == 0 ? "1" : "0");
        ret.put("msg", msg.length() == 0 ? "数据一致。" : "数据不一致：" + msg);
        return ret;
    }

    /** Checks, then rewrites what differs in every region. */
    public static Map<String, Object> checkAndRepair(DestinationRuleConfig config) {
        Map<String, Object> ret = new HashMap<>();
        try {
            for (String region : config.getRegions()) {
                if ("businessdb".equals(config.getDestinationType())) {
                    BDSyncImpl sync = new BDSyncImpl();
                    BDSyncCheckMsg check = sync.check(config.getEntityNumber(), DBRoute.of(region));
                    sync.repairErrorRow(config.getEntityNumber(), DBRoute.of(region), check.getErrorInfos());
                } else {
                    int n = index(config, region);
                    DtsStatusQuery.get().log(config.getEntityNumber(), config.getBusinessType(), config.getDestinationType(), region, "success", n, null);
                }
            }
            ret.put("status", "1");
            ret.put("msg", check(config).get("msg"));
        } catch (RuntimeException e) {
            ret.put("status", "0");
            ret.put("msg", e.getMessage());
        }
        return ret;
    }

    /** What differs in the region, or null. */
    private static String diff(DestinationRuleConfig config, String region) {
        if ("businessdb".equals(config.getDestinationType())) {
            int n = new BDSyncImpl().check(config.getEntityNumber(), DBRoute.of(region)).getErrorInfos().size();
            return n == 0 ? null : n + " 处不同";
        }
        Map<String, String> source = documents(config);
        Map<String, String> stored = DB.query(DBRoute.basedata, "SELECT fpk, fdoc FROM t_dts_fulltext_doc WHERE fregion = ? AND fentitynumber = ?",
                new Object[]{region, config.getEntityNumber()}, rs -> {
                    Map<String, String> m = new HashMap<>();
                    while (rs.next()) {
                        m.put(rs.getString(1), rs.getString(2));
                    }
                    return m;
                });
        int missing = 0, extra = 0, changed = 0;
        for (Map.Entry<String, String> e : source.entrySet()) {
            if (!stored.containsKey(e.getKey())) {
                missing++;
            } else if (!Objects.equals(e.getValue(), stored.get(e.getKey()))) {
                changed++;
            }
        }
        for (String pk : stored.keySet()) {
            extra += source.containsKey(pk) ? 0 : 1;
        }
        return missing + extra + changed == 0 ? null : "缺少" + missing + "条，多余" + extra + "条，不同" + changed + "条";
    }

    /** The entity's records as documents of the config's sync fields (all fields when none), by primary key. */
    private static Map<String, String> documents(DestinationRuleConfig config) {
        String fields = DB.query(DBRoute.basedata, "SELECT fentityfields FROM T_DTS_DATASYNCCONFIG WHERE fentitynumber = ? AND fbusinesstype = ?"
                + " AND fdestinationtype = ?", new Object[]{config.getEntityNumber(), config.getBusinessType(), config.getDestinationType()},
                rs -> rs.next() ? rs.getString(1) : null);
        Map<String, String> docs = new LinkedHashMap<>();
        for (DynamicObject row : Store.load(config.getEntityNumber(), null, null)) {
            Map<String, String> doc = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                if (fields == null || fields.replace(",", "").isEmpty() || ("," + fields + ",").contains("," + p.getName() + ",")) {
                    doc.put(p.getName(), BaseView.text(row.get(p.getName())));
                }
            }
            docs.put(String.valueOf(row.getPkValue()), JSON.toJSONString(doc));
        }
        return docs;
    }

    /** Writes the entity's documents to the region; refuses a region without an address. */
    public static int index(DestinationRuleConfig config, String region) {
        DestinationChecker address = DestinationCheckerFactory.getChecker(config.getDestinationType(), region);
        if (!address.isAvailable()) {
            throw new IllegalStateException(address.getLastCheckInfo());
        }
        Map<String, String> docs = documents(config);
        DB.execute(DBRoute.basedata, "DELETE FROM t_dts_fulltext_doc WHERE fregion = ? AND fentitynumber = ?", new Object[]{region, config.getEntityNumber()});
        for (Map.Entry<String, String> e : docs.entrySet()) {
            DB.execute(DBRoute.basedata, "INSERT INTO t_dts_fulltext_doc (fregion, fentitynumber, fpk, fdoc) VALUES (?, ?, ?, ?)",
                    new Object[]{region, config.getEntityNumber(), e.getKey(), e.getValue()});
        }
        return docs.size();
    }
}
