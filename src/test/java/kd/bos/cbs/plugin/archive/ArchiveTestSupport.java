package kd.bos.cbs.plugin.archive;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Host;

/** Steps of the archive configuration that several tests take, as a user takes them. */
final class ArchiveTestSupport {
    /**
     * Entity numbers of the test bills that resetWithBillSets() marks for archiving.
     */
    static final String HEAD = "cbstest_archi_head";
    static final String LINE = "cbstest_archi_line";
    static final String LOG = "cbstest_archi_log";

    private ArchiveTestSupport() {
    }

    /** Empties the archive configuration's tables and turns archiving on, the other switches off. */
    static void reset() {
        // Runs before the deletes below, which go through DB.update on the basedata route.
        Host.start();
        // The names are joined into the SQL text, so only fixed table names may be listed here.
        for (String table : new String[]{"t_cbs_archi_billset", "t_cbs_archi_cascade", "t_cbs_archi_config", "t_cbs_archi_config_bd",
                "t_cbs_archi_database", "t_cbs_archi_group_rule", "t_cbs_archi_task", "t_cbstest_archi_plan"}) {
            DB.update(DBRoute.basedata, "DELETE FROM " + table, null);
        }
        // Clears every switch first so nothing set by an earlier test carries over; afterwards
        // only archive.enable is on.
        clearSettings();
        System.setProperty("archive.enable", "true");
    }

    /** Turns the archive switches back off, as other tests expect them. */
    static void clearSettings() {
        for (String key : new String[]{"archive.enable", "archive.log.entities", "archive.es.log.enable", "archive.clean.allentity.enable"}) {
            System.clearProperty(key);
        }
    }

    /** reset() with the bills head, line and log set for archiving. */
    static void resetWithBillSets() {
        reset();
        billSet(HEAD);
        billSet(LINE);
        billSet(LOG);
    }

    /**
     * Clicks save and returns the pk of the entity that is now in the view's model.
     */
    static Object save(BaseView view) {
        view.clickItem("bar_save");
        return view.getModel().getDataEntity().getPkValue();
    }

    /**
     * A fresh billset form per entity, marked as stored, saved and closed; returns its pk.
     */
    static Object billSet(String entity) {
        BaseView view = BaseView.open("bos_cbs_archi_billset", null);
        view.f7("entitynumber", entity);
        view.getModel().setValue("is_store", true);
        Object pk = save(view);
        view.close();
        return pk;
    }

    /** A cascade of the bill under the parent (a root when parent is null). */
    static Object cascade(String entity, String parent, String joinField) {
        BaseView view = BaseView.open("bos_cbs_archi_cascade", null);
        view.f7("billset", entity);
        if (parent != null) {
            view.f7("parent", parent);
            view.getModel().setValue("joinfield", joinField);
        }
        Object pk = save(view);
        view.close();
        return pk;
    }

    /** A database of the archive key, in a group of its own. */
    static Object database(String number, String archiveKey) {
        // The group is saved before the database form picks it by number, e.g. "db_scm" gives
        // group "g_db_scm".
        BaseView group = BaseView.open("bos_cbs_archi_group_rule", null);
        group.getModel().setValue("number", "g_" + number);
        group.getModel().setValue("name", "g_" + number);
        save(group);
        group.close();
        BaseView view = BaseView.open("bos_cbs_archi_database", null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        view.getModel().setValue("database", archiveKey);
        view.f7("group", "g_" + number);
        Object pk = save(view);
        view.close();
        return pk;
    }

    /** Sets a rule's condition through the condition form: one filter row. */
    static void condition(BaseView rule, String field, String op, String value) {
        // Clicking the description opens the condition form as the current view; OK closes it.
        rule.click("conditiondesc");
        BaseView form = BaseView.current();
        ((kd.bos.form.control.FilterGrid) form.getControl("filtergridap")).addRow(field, op, value);
        form.click("btn_ok");
    }

    /**
     * Table and column are joined into the SQL text and only the pk is bound; null when no row has
     * that fid.
     */
    static String column(String table, String column, Object pk) {
        return DB.query(DBRoute.basedata, "select " + column + " from " + table + " where fid = ?", new Object[]{pk},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
