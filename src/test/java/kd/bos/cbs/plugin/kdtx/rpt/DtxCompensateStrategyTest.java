/*
 * Covers retry strategies for compensation. The strategy form builds an expression from days and
 * counts, and save checks it. An assignment report ties a strategy to scenes, whose plans
 * CompensateStrategyScheduler then holds. Strategies are created from the list's new operation and
 * found again by number through row, while the report locates its rows by strategy code. The
 * second test depends on its order: assignment must come before the edit and the delete, because
 * those steps assert that plans follow the strategy.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.last;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.scene;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

class DtxCompensateStrategyTest {
    /**
     * Refreshes the grid first so rows saved since the list opened are seen; returns -1 when no
     * row has the number.
     */
    private static int row(ListView list, String number) {
        list.getBillList().refreshData();
        for (int i = 0; i < list.getBillList().getRows().size(); i++) {
            if (number.equals(list.getBillList().getRows().get(i).get("number"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The new operation opens the strategy form as the current view; only the number is set here,
     * and each test fills in the rest.
     */
    private static BaseView newStrategy(ListView list, String number) {
        list.invokeOperation("new");
        BaseView form = BaseView.current();
        form.getModel().setValue("number", number);
        return form;
    }

    @Test
    void aStrategyIsBuiltByDaysOrByDeclineAndCheckedOnSave() {
        ListView list = (ListView) BaseView.openList("dtx_compensate_strategy");
        BaseView form = newStrategy(list, "c1101");
        // A new strategy opens in ADDNEW status, and saving it with no detail fails with the
        // empty-detail message.
        assertEquals(OperationStatus.ADDNEW, form.getFormShowParameter().getStatus());
        assertFalse(form.invokeOperation("save").isSuccess());
        assertEquals("策略明细不能为空。", last(form.getMessages()));
        // With three days, each day starts at one retry. Setting row 1 to 4 makes day 2 four, so
        // the stored expression is "3;1:1,2:4,3:1", that is, total days followed by day:count
        // pairs.
        form.getModel().setValue("total_days", 3);
        form.getModel().setValue("retry_count", 4, 1);
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals("3;1:1,2:4,3:1", value("select fexpress from t_cbs_dtx_retry_strategy where fcode = 'c1101'"));
        form.close();
        form = newStrategy(list, "d1101");
        // Type 2 builds the plan by decline and needs the retry days and the first retry count
        // before it can save.
        form.getModel().setValue("type", "2");
        assertFalse(form.invokeOperation("save").isSuccess());
        assertEquals("数据不完整，请检查重试天数、第一次重试次数是否填写完整。", last(form.getMessages()));
        form.getModel().setValue("total_days", 4);
        form.getModel().setValue("first_retry_count", 5);
        form.getModel().setValue("day_decline_count", 2);
        form.getModel().setValue("min_retry_count", 2);
        // The expression is computed as the fields are set. Starting at 5 and dropping by 2 a day
        // gives 5, 3 and then 1, which is held at the minimum of 2, so the four days read 5, 3, 2,
        // 2.
        assertEquals("4;1:5,2:3,3:2,4:2", form.getModel().getValue("express"));
        // A hand-written expression that does not parse stops the save with the format message.
        form.getModel().setValue("express", "4;x");
        assertFalse(form.invokeOperation("save").isSuccess());
        assertEquals("格式错误,请联系管理员。", last(form.getMessages()));
        form.close();
        // c1101 was saved above, so a second strategy with that number is refused.
        form = newStrategy(list, "c1101");
        assertFalse(form.invokeOperation("save").isSuccess());
        assertEquals("重试策略编码已存在，请勿重复添加。", last(form.getMessages()));
    }

    @Test
    void strategiesAreAssignedToScenesOnceAndDeletingOneDropsItsPlans() {
        scene(1201, "a1201");
        scene(1202, "b1202");
        ListView list = (ListView) BaseView.openList("dtx_compensate_strategy");
        for (String number : new String[]{"s1201", "s1202"}) {
            BaseView form = newStrategy(list, number);
            // One day gives the expression "1;1:1", which the scheduler later reports for an
            // assigned scene.
            form.getModel().setValue("total_days", 1);
            form.invokeOperation("save");
            form.close();
        }
        ReportView report = (ReportView) BaseView.open("dtx_strategy_assign", null);
        report.query();
        int s1 = -1;
        int s2 = -1;
        // Rows are matched by strategy_code so the test does not rely on row order; s1 and s2 keep
        // the last matching index.
        for (int i = 0; i < report.getReportList().getRows().size(); i++) {
            Object code = report.getReportList().getReportModel().getRowData(i).get("strategy_code");
            s1 = "s1201".equals(code) ? i : s1;
            s2 = "s1202".equals(code) ? i : s2;
        }
        // A strategy with no scene yet shows the unassigned label.
        assertEquals("未分配", report.getReportList().getReportModel().getRowData(s1).get("assign_target"));
        report.selectRows(s1);
        report.clickItem("assign_scence");
        BaseView assign = BaseView.current();
        // Scenes are passed as comma-separated ids; a successful confirm closes the picker and the
        // report shows the success message.
        assign.getModel().setValue("scenes", "1201,1202");
        assign.click("btnok");
        assertTrue(assign.isClosed());
        assertEquals("分配成功。", last(report.getMessages()));
        // Assigning puts each scene's plan into the scheduler under the scene's id, here the
        // one-day expression.
        assertEquals("1;1:1", CompensateStrategyScheduler.plans().get(1202L));
        report.selectRows(s2);
        report.clickItem("assign_scence");
        assign = BaseView.current();
        assign.getModel().setValue("scenes", "1201");
        assign.click("btnok");
        // Scene 1201 already has s1201, so assigning s1202 to it is refused with a message naming
        // the scene code, and the picker stays open until it is closed.
        assertEquals("场景[a1201]已分配过策略，请勿重复分配。", last(assign.getMessages()));
        assign.close();
        list.link("number", row(list, "s1201"));
        BaseView edit = BaseView.current();
        assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
        edit.getModel().setValue("total_days", 2);
        assertTrue(edit.invokeOperation("save").isSuccess());
        // Saving two days in the strategy updates the plan already held for an assigned scene to
        // "2;1:1,2:1".
        assertEquals("2;1:1,2:1", CompensateStrategyScheduler.plans().get(1202L));
        edit.close();
        // Following the code link from the report opens the strategy in VIEW status, while the
        // list link above opened it in EDIT.
        report.link("strategy_code", s1);
        assertEquals(OperationStatus.VIEW, BaseView.current().getFormShowParameter().getStatus());
        assertEquals("s1201", BaseView.current().getModel().getValue("number"));
        list.selectRows(row(list, "s1201"));
        list.invokeOperation("delete");
        // Deleting the strategy drops its plan from the scheduler and removes its assignment rows
        // for both scenes.
        assertNull(CompensateStrategyScheduler.plans().get(1201L));
        assertEquals(0L, (long) value("select count(*) from t_cbs_dtx_retry_assign where ftarget_id in (1201, 1202)"));
    }
}
