package kd.bos.cbs.plugin.archive;

import static org.junit.jupiter.api.Assertions.fail;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.standin.Host;

/** Steps that the archive scheme tests take: rules and bills to archive, a scheme with its plan. */
public final class ArchiveSchemeTestSupport {
    /**
     * Static helpers only.
     */
    private ArchiveSchemeTestSupport() {
    }

    /** An enabled rule of a kind (movingtype 0, 1, 2) for the test bill, archiving to its own route; its id. */
    public static long rule(String movingtype) {
        return rule(movingtype, "archtest_bill");
    }

    /** An enabled rule of a kind for an entity, archiving to a route of its own ("arch" + the database id); its id. */
    public static long rule(String movingtype, String entity) {
        Host.start();
        // The property is left set, so callers clear it.
        System.setProperty("archive.enable", "true");
        // Fresh ids for each call keep rules and databases apart across tests. The master id
        // equals the rule id.
        long db = DB.genGlobalLongId();
        long id = DB.genGlobalLongId();
        // fdatabase is the archive route name, "arch" + the database id.
        DB.execute(DBRoute.basedata, "insert into t_cbs_archi_database (fid, fnumber, fname, fdatabase) values (?, ?, ?, ?)",
                new Object[]{db, "DB" + db, "DB" + db, "arch" + db});
        // fenable '1' makes the rule enabled without running the enable operation.
        DB.execute(DBRoute.basedata, "insert into t_cbs_archi_config (fid, fnumber, fname, fmasterid, fentitynumber, fmovingtype, fenable, fgroup) "
                + "values (?, ?, ?, ?, ?, ?, '1', ?)", new Object[]{id, "R" + id, "R" + id, id, entity, movingtype, db});
        return id;
    }

    /** A bill with one line; its id. */
    public static long bill() {
        long id = DB.genGlobalLongId();
        DB.execute(DBRoute.basedata, "insert into t_archtest_bill (fid, fbillno) values (?, ?)", new Object[]{id, "B" + id});
        DB.execute(DBRoute.basedata, "insert into t_archtest_bill_line (fentryid, fid, fseq, fitem) values (?, ?, 1, 'x')",
                new Object[]{DB.genGlobalLongId(), id});
        return id;
    }

    /** A new scheme of a form with one rule in its entry. */
    public static BaseView scheme(String form, long rule) {
        BaseView view = BaseView.open(form, null);
        // A row must be added before the rule can be set in row 0.
        view.clickItem("advconbar_add");
        view.getModel().setValue("config", rule, 0);
        view.getModel().setValue("number", "S" + rule);
        return view;
    }

    /** Sets the scheme's execution plan in the editor (repeat mode, cycle, far end time) and confirms it. */
    public static void plan(BaseView scheme, String repeatMode, int cycle) {
        scheme.click("execplan");
        BaseView editor = BaseView.current();
        editor.getModel().setValue("repeatmode", repeatMode);
        editor.getModel().setValue("cyclenum", cycle);
        // The far end time keeps the plan from running out.
        editor.getModel().setValue("endtime", "2099-01-01");
        editor.click("btnconfirm");
    }

    /** A saved, enabled scheme with a one-off plan; the plan's first run has been dispatched and run. */
    public static BaseView enabledScheme(String form, long rule) {
        BaseView view = scheme(form, rule);
        plan(view, "n", 1);
        view.invokeOperation("save");
        view.invokeOperation("enable");
        // This runs what enabling dispatched, so a task exists for taskOf.
        ScheduleService.getInstance().runDispatched();
        return view;
    }

    public static Object value(String sql, Object... params) {
        // Returns the first column of the first row, or null when there is no row.
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /** Waits for the archive engine to take a task to one of its ends; its status. */
    public static String awaitTask(long taskId, String... ends) {
        // Makes 100 tries 100 ms apart, about 10 s at most.
        for (int i = 0; i < 100; i++) {
            Object status = value("select ftaskstatus from t_cbs_archi_task where fid = ?", taskId);
            for (String end : ends) {
                if (end.equals(status)) {
                    return end;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("task " + taskId + " did not end: " + value("select ftaskstatus from t_cbs_archi_task where fid = ?", taskId));
        // Not reached, because fail throws.
        return null;
    }

    public static long taskOf(long rule) {
        // The newest task of the rule is the one with the highest id. This throws if the rule has
        // no task.
        return ((Number) value("select max(fid) from t_cbs_archi_task where fconfigid = ?", rule)).longValue();
    }
}
