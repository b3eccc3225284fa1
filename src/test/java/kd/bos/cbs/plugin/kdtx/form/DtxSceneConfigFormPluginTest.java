/*
 * Drives the transaction scene form and its list the way a user would, checking what save refuses
 * and what it writes to the scene and branch-scene tables. newScene opens a fresh form with code,
 * description and app filled in. modify finds a list row by code, selects it and opens the edit
 * form through the modify button. The first test walks one form from refusal to a successful save,
 * so its steps must stay in order. The second saves two scenes, one with a branch and one without,
 * before opening the list.
 */
package kd.bos.cbs.plugin.kdtx.form;

import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.last;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.scene;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

class DtxSceneConfigFormPluginTest {
    /**
     * Fills only the header fields, and no branch row is added. The description is derived from
     * the code ("new901" gives "new901 desc"), which later asserts read back.
     */
    private static BaseView newScene(String code, String app) {
        BaseView form = BaseView.open("bos_kdtx_scenes", null);
        form.getModel().setValue("code", code);
        form.getModel().setValue("tx_desc", code + " desc");
        form.getModel().setValue("app", app);
        return form;
    }

    @Test
    void aNewSceneIsCheckedThenWrittenWithItsBranches() {
        // Inserting code dup901 straight into the table first makes the form's save meet an
        // existing code and stop with the duplicate-code message.
        scene(901, "dup901");
        BaseView form = newScene("dup901", "cbs");
        form.clickItem("save");
        assertEquals("场景编码已存在，请勿重复添加。", last(form.getMessages()));
        // The space in "bad app" fails the app format check, and the count query below shows that
        // nothing was written for new901.
        form = newScene("new901", "bad app");
        form.clickItem("save");
        assertEquals("属性[所属应用]必须是英文,数字,下划线或中划线。", last(form.getMessages()));
        assertEquals(0L, (long) value("select count(*) from t_cbs_dtx_tx_scenes where fcode = 'new901'"));
        form.getModel().setValue("app", "cbs");
        // Adds branch row 0 so the saved scene has one branch for the join below to find.
        form.invokeOperation("newentry");
        form.getModel().setValue("b_code", "debit", 0);
        form.clickItem("save");
        // A successful save closes the form; the join then finds the branch code under the new
        // scene's fid.
        assertTrue(form.isClosed());
        assertEquals("debit", value("select b.fb_code from t_cbs_dtx_tx_scenes s join t_cbs_dtx_tx_branch_scenes b on b.fid = s.fid"
                + " where s.fcode = 'new901'"));
    }

    /**
     * Scans rows from 0 until the code matches; that index is what selectRows and the modify click
     * act on, and BaseView.current() is the form the click opened.
     */
    private static BaseView modify(ListView list, String code) {
        int row = 0;
        while (!code.equals(list.getBillList().getRows().get(row).get("code"))) {
            row++;
        }
        list.selectRows(row);
        list.clickItem("modify");
        return BaseView.current();
    }

    @Test
    void theListShowsTheEnginesScenesAndOpensOneToModify() {
        // bare902 is saved with no branch, so the list later opens a scene whose entry grid is
        // empty.
        newScene("bare902", "cbs").clickItem("save");
        BaseView form = newScene("list902", "cbs");
        form.invokeOperation("newentry");
        form.getModel().setValue("b_code", "credit", 0);
        form.clickItem("save");
        ListView list = (ListView) BaseView.openList("bos_kdtx_scenes");
        BaseView edit = modify(list, "list902");
        assertEquals("list902 desc", edit.getModel().getValue("tx_desc"));
        assertEquals("credit", ((DynamicObject) edit.getModel().getEntryEntity("entryentity").get(0)).get("b_code"));
        edit.getModel().setValue("tx_desc", "changed");
        edit.clickItem("save");
        assertEquals("changed", value("select fname from t_cbs_dtx_tx_scenes where fcode = 'list902'"));
        // After saving, the edit form is no longer the current view, so modify is called again to
        // open the second scene.
        assertFalse(BaseView.current() == edit);
        edit = modify(list, "bare902");
        assertEquals(0, edit.getModel().getEntryEntity("entryentity").size());
        edit.getModel().setValue("tx_desc", "bare");
        edit.clickItem("save");
        assertEquals("bare", value("select fname from t_cbs_dtx_tx_scenes where fcode = 'bare902'"));
    }
}
