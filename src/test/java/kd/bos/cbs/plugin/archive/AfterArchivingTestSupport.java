/*
 * Sets up the data an archive run would leave, for the archive tests. reset turns archiving on and
 * clears the bill, entry, entity-record and task tables. It also recreates the _a1 copies of the
 * bill tables in the archive database with the live columns. archived saves bills, copies their
 * rows into those copies, deletes the live rows, and records the task, its keys and the entity
 * record. reset must come first, since archived writes into the tables it creates.
 */
package kd.bos.cbs.plugin.archive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.tablemanager.TableManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Store;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * The archive state the archive run leaves, for the tests: a test bill (with an entry row) saved
 * and moved to table + suffix of the archive route scm_archive, its entity record and its task.
 */
final class AfterArchivingTestSupport {
    static final String BILL = "archi_test_bill";
    /**
     * The route text stored on task and entity rows. Its _a1 suffix is the suffix of the copy
     * tables in ARCHIVE.
     */
    static final String ROUTE = "scm_archive#_a1";
    static final DBRoute ARCHIVE = DBRoute.of("scm_archive");

    private AfterArchivingTestSupport() {
    }

    static void reset() throws Exception {
        // Turned back on every time, so a test that switches archiving off does not affect the
        // next one.
        System.setProperty("archive.enable", "true");
        for (String t : new String[]{"t_archi_test_bill", "t_archi_test_bill_e", "t_cbs_archi_entity", "t_cbs_archi_task", "t_cbs_archi_task_pk"}) {
            DB.execute(DBRoute.basedata, "DELETE FROM " + t);
        }
        for (String t : new String[]{"t_archi_test_bill", "t_archi_test_bill_e"}) {
            // Columns are joined in the order getColumns returns them. move inserts by position
            // from SELECT *, so that order must match the live table.
            StringBuilder cols = new StringBuilder();
            for (Column c : TableManager.get().getColumns(DBRoute.basedata, t)) {
                cols.append(cols.length() == 0 ? "" : ", ").append(c.toDDL());
            }
            // Dropping first lets the copy follow any change to the live columns.
            DB.execute(ARCHIVE, "DROP TABLE IF EXISTS " + t + "_a1");
            DB.execute(ARCHIVE, "CREATE TABLE " + t + "_a1 (" + cols + ")");
        }
    }

    /** Saves bills and archives them as one task; returns the entity record's id. */
    static long archived(long taskId, String... billnos) {
        List<Object> pks = new ArrayList<>();
        for (String billno : billnos) {
            DynamicObject bill = new DynamicObject(Store.type(BILL));
            bill.set("billno", billno);
            // Each bill gets one entry row with qty 3, so it leaves one row in each copy table.
            bill.getDynamicObjectCollection("entryentity").addNew().set("qty", 3);
            Store.save(bill);
            pks.add(bill.getPkValue());
            move("t_archi_test_bill", "fid", bill.getPkValue());
            move("t_archi_test_bill_e", "fid", bill.getPkValue());
            // One key row per bill, tied to the given task id.
            DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_task_pk (ftaskid, fpk) VALUES (?, ?)", new Object[]{taskId, bill.getPkValue()});
        }
        // Recorded as a finished ARCHIVE task with reverse status '0'.
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_task (fid, fentitynumber, farchiveroute, ftasktype, ftaskstatus, freversestatus) "
                + "VALUES (?, ?, ?, 'ARCHIVE', 'FINISHED', '0')", new Object[]{taskId, BILL, ROUTE});
        // The first call creates the entity record with a fixed id; later calls reuse whichever
        // row exists.
        Long record = DB.query(DBRoute.basedata, "SELECT fid FROM t_cbs_archi_entity", rs -> rs.next() ? rs.getLong(1) : null);
        if (record == null) {
            record = 3000000001000L;
            DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_entity (fid, fentitynumber, farchiveroute, farchivecount, fdatabase_type) "
                    + "VALUES (?, ?, ?, 0, 'db')", new Object[]{record, BILL, ROUTE});
        }
        // The count grows by the number of bills, e.g. 2 for two bills. There is no WHERE clause,
        // so every entity record is updated; reset leaves at most one.
        DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_entity SET farchivecount = farchivecount + ?", new Object[]{billnos.length});
        return record;
    }

    private static void move(String table, String column, Object pk) {
        List<Object[]> rows = new ArrayList<>();
        // The callback collects all rows and returns the column count, which sizes the placeholder
        // list below.
        int n = DB.query(DBRoute.basedata, "SELECT * FROM " + table + " WHERE " + column + " = ?", new Object[]{pk}, rs -> {
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rs.getMetaData().getColumnCount();
        });
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // E.g. three columns give "?, ?, ?".
            marks.append(i == 0 ? "?" : ", ?");
        }
        DB.executeBatch(ARCHIVE, "INSERT INTO " + table + "_a1 VALUES (" + marks + ")", rows);
        // The delete runs after the copy, so each row ends up in exactly one of the two databases.
        DB.update(DBRoute.basedata, "DELETE FROM " + table + " WHERE " + column + " = ?", new Object[]{pk});
    }

    static int count(DBRoute route, String sql) {
        // -1 means the query returned no row, which is different from a count of 0.
        return DB.query(route, sql, rs -> rs.next() ? rs.getInt(1) : -1);
    }
}
