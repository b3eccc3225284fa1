package kd.bos.cbs.plugin.kdtx;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.report.ReportView;
import kd.bos.standin.Host;

/** Transactions and scenes of the stand-in engine, inserted by SQL as the engine would hold them. */
public final class KdtxTestSupport {
    private KdtxTestSupport() {
    }

    public static void sql(String statement, Object... params) {
        // The host is started before every statement, so any helper can be the first call of a
        // test.
        Host.start();
        DB.update(DBRoute.base, statement, params);
    }

    public static void scene(long id, String code) {
        // The scene name is the code plus " scene"; tests match on values such as "rep1501 scene".
        sql("insert into t_cbs_dtx_tx_scenes (fid, fcode, fname, fapp) values (?, ?, ?, 'cbs')", id, code, code + " scene");
    }

    /** A transaction of the scene: type 0 TCC, 1 EC; status 0 prepare, 1 committed, 3 second phase failed; compensate 1 to handle. */
    public static void tx(String xid, long scene, int type, int status, int secondStatus, int compensate) {
        sql("insert into t_cbs_dtx_transaction (fxid, fscenes_tx_id, ftx_type, fstatus, fsecond_status, fcompensate_status, ftx_desc)"
                + " values (?, ?, ?, ?, ?, ?, ?)", xid, scene, type, status, secondStatus, compensate, xid + " work");
    }

    /**
     * Reads column 1 of the first row; the caller's T decides the cast, and a wrong type fails
     * where the result is used.
     */
    public static <T> T value(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            rs.next();
            @SuppressWarnings("unchecked")
            T v = (T) rs.getObject(1);
            return v;
        });
    }

    /** Opens a monitor page on one scene's transactions and queries it. */
    public static ReportView page(String formId, long scene) {
        ReportView view = (ReportView) BaseView.open(formId, null);
        // The scene id goes into the search field as a string.
        view.getModel().setValue("search_tx_sceneid", String.valueOf(scene));
        view.query();
        return view;
    }

    public static String last(List<String> messages) {
        // Throws IndexOutOfBoundsException on an empty list.
        return messages.get(messages.size() - 1);
    }
}
