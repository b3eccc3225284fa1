// Stand-in of the host platform's class kd.bos.dts.log.DtsStatusQuery: reads the sync log that the
// stand-in's data-transfer service writes (t_dts_synclog), a map a log row.
package kd.bos.dts.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.query.PageInfo;
import kd.bos.dts.log.query.SyncStatistics;

public class DtsStatusQuery {
    private static final DtsStatusQuery INSTANCE = new DtsStatusQuery();
    private static final String SELECT = "SELECT fentitynumber, fbusinesstype, fdestinationtype, fregion, fstatus, ftimestap, fexception,"
            + " foptype, flogtype, fcount, fdelay, ftime FROM t_dts_synclog";

    public static DtsStatusQuery get() {
        return INSTANCE;
    }

    /** Writes one row of the sync log: a sync or repair of an entity's data to one region. */
    public void log(String entityNumber, String businessType, String destinationType, String region, String status, int count, String exception) {
        Date now = new Date();
        DB.execute(DBRoute.log, "INSERT INTO t_dts_synclog (fid, faccountid, fentitynumber, fbusinesstype, fdestinationtype, fregion, fstatus,"
                + " ftimestap, ftime, fexception, foptype, flogtype, fcount, fdelay) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{DB.genLongId("t_dts_synclog"), RequestContext.getOrCreate().getAccountId(), entityNumber, businessType,
                        destinationType, region, status, DateUtil.toUtc(now), now, exception, "sync", exception == null ? "info" : "error", count, 0L});
    }

    private List<Map<String, String>> rows(String where, Object[] params) {
        return DB.query(DBRoute.log, SELECT + where + " ORDER BY ftime, fid", params, rs -> {
            List<Map<String, String>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("entity_number", rs.getString(1));
                m.put("businesstype", rs.getString(2));
                m.put("destination_type", rs.getString(3));
                m.put("region", rs.getString(4));
                m.put("dts_status", rs.getString(5));
                m.put("dts_timestap", rs.getString(6));
                m.put("dts_exception", rs.getString(7));
                m.put("dts_optype", rs.getString(8));
                m.put("dts_logtype", rs.getString(9));
                m.put("dts_count", rs.getString(10));
                m.put("dts_delay", rs.getString(11));
                list.add(m);
            }
            return list;
        });
    }

    /** The log rows of the entity and/or business type, either may be empty. */
    public List<Map<String, String>> querySyncLog(String entityNumber, String businessType) {
        return rows(" WHERE (COALESCE(CAST(? AS VARCHAR), '') = '' OR fentitynumber = ?) AND (COALESCE(CAST(? AS VARCHAR), '') = '' OR fbusinesstype = ?)",
                new Object[]{entityNumber, entityNumber, businessType, businessType});
    }

    /** The last log row of every config region. */
    public List<Map<String, Object>> getConfigStatusList() {
        Map<String, Map<String, Object>> last = new LinkedHashMap<>();
        for (Map<String, String> row : rows("", null)) {
            last.put(row.get("entity_number") + "|" + row.get("businesstype") + "|" + row.get("destination_type") + "|" + row.get("region"),
                    new LinkedHashMap<>(row));
        }
        return new ArrayList<>(last.values());
    }

    /** A page of the error rows (from offset, size rows) of the account, by entity, business type and time. */
    public PageInfo<Map<String, String>> queryStatusExceptionList(String accountId, String entityNumber, String businessType, Date begin,
            Date end, int offset, int size) {
        List<Map<String, String>> all = rows(" WHERE fexception IS NOT NULL AND faccountid = ? AND (CAST(? AS VARCHAR) IS NULL OR fentitynumber = ?)"
                + " AND (CAST(? AS VARCHAR) IS NULL OR fbusinesstype = ?) AND (CAST(? AS TIMESTAMP) IS NULL OR ftime >= ?)"
                + " AND (CAST(? AS TIMESTAMP) IS NULL OR ftime <= ?)",
                new Object[]{accountId, entityNumber, entityNumber, businessType, businessType, begin, begin, end, end});
        int from = Math.min(Math.max(offset, 0), all.size());
        return new PageInfo<>(new ArrayList<>(all.subList(from, Math.min(from + size, all.size()))), all.size());
    }

    private List<Map<String, String>> ofConfig(DestinationRuleConfig config) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> row : rows(" WHERE fentitynumber = ? AND fbusinesstype = ? AND fdestinationtype = ?",
                new Object[]{config.getEntityNumber(), config.getBusinessType(), config.getDestinationType()})) {
            if (config.getRegions().isEmpty() || config.getRegions().contains(row.get("region"))) {
                list.add(row);
            }
        }
        return list;
    }

    /** The config's log rows before the last. */
    public List<Map<String, String>> getStatusInfo(DestinationRuleConfig config) {
        List<Map<String, String>> list = ofConfig(config);
        return list.isEmpty() ? list : new ArrayList<>(list.subList(0, list.size() - 1));
    }

    public Map<String, String> queryLastStatusInfo(DestinationRuleConfig config) {
        List<Map<String, String>> list = ofConfig(config);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The config's counts in each window of the last seconds given: sent, synced, inserted, updated, deleted, mean delay. */
    public List<SyncStatistics> queryCounts(int[] seconds, DestinationRuleConfig config) {
        List<Map<String, String>> rows = ofConfig(config);
        List<SyncStatistics> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int window : seconds) {
            long sent = 0, synced = 0, delay = 0, n = 0;
            for (Map<String, String> row : rows) {
                try {
                    if (DateUtil.utcDateToDate(row.get("dts_timestap")).getTime() < now - window * 1000L) {
                        continue;
                    }
                } catch (java.text.ParseException e) {
                    continue;
                }
                long count = Long.parseLong(row.get("dts_count"));
                sent += count;
                synced += "success".equals(row.get("dts_status")) ? count : 0;
                delay += Long.parseLong(row.get("dts_delay"));
                n++;
            }
            result.add(new SyncStatistics(sent, synced, synced, 0, 0, n == 0 ? 0 : delay / n));
        }
        return result;
    }
}
