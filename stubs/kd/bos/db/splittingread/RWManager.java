// Stand-in of the host platform's class kd.bos.db.splittingread.RWManager: decides whether a query
// may read a replica, from the switches (system properties, the data center), the replicas the
// management service lists (mc_dbinstance) and the published configs, which it caches in memory.
package kd.bos.db.splittingread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Journal;
import kd.bos.standin.Store;

public class RWManager {
    private static final RWManager INSTANCE = new RWManager();
    /** Scene and key (lower case, joined by '/') to whether the published config says slave first. */
    private Map<String, Boolean> configs;
    /** Scene code (lower case) to whether its published config says slave first. */
    private Map<String, Boolean> scenes;

    public static RWManager getInstance() {
        return INSTANCE;
    }

    public synchronized void invalidConfigCache() {
        configs = null;
        Journal.add("rwmanager: configs cache dropped");
    }

    public synchronized void invalidScenesCache() {
        scenes = null;
        Journal.add("rwmanager: scenes cache dropped");
    }

    public synchronized SlaveDBCheckResult getCheckSlaveDBResult(RWScenes rwScenes, String key, String routeKey) {
        boolean global = "true".equalsIgnoreCase(System.getProperty("db.splittingread.enable"));
        DynamicObject center = Store.loadSingle(RequestContext.getOrCreate().getAccountId(), "mc_datacenter");
        boolean account = center != null && center.getBoolean("splittingread");
        List<SlaveDBCheckResult.DatabaseInfo> slaves = new ArrayList<>();
        boolean usable = false;
        boolean synced = true;
        for (DynamicObject row : Store.load("mc_dbinstance", new QFilter[]{new QFilter("readonly", "=", true),
                new QFilter("masterroute", "=", routeKey)}, null)) {
            slaves.add(new SlaveDBCheckResult.DatabaseInfo(routeKey, row.getString("number"), row.getInt("loadfactor")));
            if (row.getInt("loadfactor") > 0) {
                usable = true;
                synced = synced && row.getBoolean("syncnormal");
            }
        }
        String scene = rwScenes == null ? "" : rwScenes.name();
        Boolean config = key == null ? null : configs().get(lower(scene) + "/" + lower(key));
        Boolean sceneConfig = scenes().get(lower(scene));
        return new SlaveDBCheckResult(global, account, slaves, usable && synced, config, sceneConfig, whiteList(key));
    }

    private static Boolean whiteList(String key) {
        String list = System.getProperty("db.splittingread.slavefirst.whitelist");
        if (list == null) {
            return null;
        }
        for (String item : list.split(",")) {
            if (key != null && item.trim().equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Boolean> configs() {
        if (configs == null) {
            configs = load("SELECT fscenes, fbillno, frelease_config FROM t_rw_split_config", true);
        }
        return configs == null ? new HashMap<>() : configs;
    }

    private Map<String, Boolean> scenes() {
        if (scenes == null) {
            scenes = load("SELECT fnumber, frelease_config FROM t_rw_split_scenes", false);
        }
        return scenes == null ? new HashMap<>() : scenes;
    }

    /** The published configs, keyed by their lower-case scene (and key); null while the table is absent. */
    private static Map<String, Boolean> load(String sql, boolean withKey) {
        String table = sql.substring(sql.lastIndexOf(' ') + 1);
        if (!DB.exitsTable(DBRoute.base, table)) {
            return null;
        }
        Map<String, Boolean> map = new HashMap<>();
        DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                String key = lower(rs.getString(1)) + (withKey ? "/" + lower(rs.getString(2)) : "");
                String release = rs.getString(withKey ? 3 : 2);
                release = release == null ? "" : release.trim();
                if ("slave_first".equals(release)) {
                    map.put(key, true);
                } else if ("master_first".equals(release)) {
                    map.put(key, false);
                }
            }
            return null;
        });
        return map;
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
