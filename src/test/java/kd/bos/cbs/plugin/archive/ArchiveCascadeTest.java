/*
 * Tests the cascade configuration form bos_cbs_archi_cascade, each test starting from the bill
 * sets made by resetWithBillSets. The first test builds a HEAD to LINE cascade through the form,
 * picking the join field in a field chooser, then checks the stored level and long number and that
 * a second cascade for the same bill is refused. The second test checks that a parent on another
 * database route is refused, and so is a chain deeper than three levels.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.HEAD;
import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.LINE;
import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.LOG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.base.BaseView;

/** Cascades. */
class ArchiveCascadeTest {
    /**
     * Runs after each test so that settings changed by one test do not carry into the next.
     */
    @AfterEach
    void clearSettings() {
        ArchiveTestSupport.clearSettings();
    }

    @BeforeEach
    void reset() {
        ArchiveTestSupport.resetWithBillSets();
    }

    @Test
    void aLineJoinsItsHeadThroughAPickedFieldAndSavesAgain() {
        // HEAD becomes a top-level cascade with no parent and no join field; its pk is kept to
        // compare with the parent of the saved line.
        Object head = ArchiveTestSupport.cascade(HEAD, null, null);
        BaseView view = BaseView.open("bos_cbs_archi_cascade", null);
        view.f7("billset", LINE);
        assertEquals(LINE, view.getModel().getValue("entitynumber"));
        // At this point only HEAD has a cascade, so the parent picker offers exactly one row.
        assertEquals(1, view.f7("parent", null).size());
        view.f7("parent", HEAD);
        assertEquals(HEAD, view.getModel().getValue("parentnumber"));
        // A parent alone is not enough: save is refused while the join field is empty.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("请填写“关联属性”。"));

        view.click("joinfield");
        BaseView fields = BaseView.current();
        // Rows 1 and 2 are checked in turn, and the next assertion shows the chooser keeps a
        // single choice, because checking row 2 unchecks row 1.
        fields.getModel().setValue("fieldchoose", true, 1);
        fields.getModel().setValue("fieldchoose", true, 2);
        assertEquals(false, fields.getModel().getValue("fieldchoose", 1));
        fields.click("btnok");
        assertEquals("headno", view.getModel().getValue("joinfield"));
        assertTrue(view.invokeOperation("save").isSuccess());
        // Saving the same record a second time also succeeds, so the duplicate check does not
        // count the record itself.
        assertTrue(view.invokeOperation("save").isSuccess());
        Object line = view.getModel().getDataEntity().getPkValue();
        // The line sits one level under HEAD, giving level 2, and its long number joins the
        // parent's and its own entity numbers with a dot.
        assertEquals("2", ArchiveTestSupport.column("t_cbs_archi_cascade", "flevel", line));
        assertEquals(HEAD + "." + LINE, ArchiveTestSupport.column("t_cbs_archi_cascade", "flongnumber", line));

        BaseView twice = BaseView.open("bos_cbs_archi_cascade", null);
        twice.f7("billset", LINE);
        // A second new cascade for LINE is refused as a duplicate.
        assertFalse(twice.invokeOperation("save").isSuccess());
        assertTrue(twice.getMessages().contains("单据[" + LINE + "]已存在级联配置，请不要重复添加。"));
        assertEquals(head, BaseView.open("bos_cbs_archi_cascade", line).getModel().getDataEntity().getDynamicObject("parent").getPkValue());
    }

    @Test
    void aParentOnAnotherRouteOrTooDeepIsRefused() {
        ArchiveTestSupport.cascade(HEAD, null, null);
        BaseView view = BaseView.open("bos_cbs_archi_cascade", null);
        view.f7("billset", LOG);
        view.f7("parent", HEAD);
        view.getModel().setValue("joinfield", "opname");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("归档单据和父单据需要在同一个应用库下。"));

        // Builds the chain HEAD at level 1, LINE at 2 and customer at 3, so material under
        // customer would land at level 4.
        ArchiveTestSupport.cascade(LINE, HEAD, "headno");
        ArchiveTestSupport.billSet("cbstest_archi_customer");
        ArchiveTestSupport.billSet("cbstest_archi_material");
        ArchiveTestSupport.cascade("cbstest_archi_customer", LINE, "number");
        BaseView deep = BaseView.open("bos_cbs_archi_cascade", null);
        deep.f7("billset", "cbstest_archi_material");
        deep.f7("parent", "cbstest_archi_customer");
        deep.getModel().setValue("joinfield", "number");
        // The level is derived before saving as the parent's level plus one (3 + 1 = 4), and save
        // refuses any level above three.
        assertEquals(4, deep.getModel().getValue("level"));
        assertFalse(deep.invokeOperation("save").isSuccess());
        assertTrue(deep.getMessages().contains("当前系统限制最多级联三级。"));
    }
}
