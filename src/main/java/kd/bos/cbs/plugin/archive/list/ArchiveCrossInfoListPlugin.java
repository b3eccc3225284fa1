/*
 * Lists archive cross-info records whose clean status is "0" after a license group check, and
 * opens the related backup tables on demand. When the show_move_table operation finishes,
 * afterDoOperation loads the currently selected cross-info record and reads its task id. It then
 * opens the bos_cbs_archi_tbbak list in a new main tab and passes that task id as a custom
 * parameter.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArchiveCrossInfoListPlugin extends AbstractListPlugin implements ArchiveConstant {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e,"CBS_ARCHIVE");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The status is compared as the string "0", so records with any other clean status are
        // left out of the list.
        e.getQFilters().add(new QFilter("cleanstatus","=","0"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("show_move_table".equals(operateKey)){
            BillList billList = (BillList)getView().getControl("billlistap");
            // Reads the row under the cursor rather than every selected row, so only one record
            // drives the list that opens.
            Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject crossInfoDyo = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_cbs_archi_cross_info");
            // If the record cannot be loaded, nothing opens and no message is shown.
            if (crossInfoDyo != null){
                long taskId = crossInfoDyo.getLong("taskid");
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId("bos_cbs_archi_tbbak");
                // The task id travels to the opened list only as a custom parameter.
                lsp.getCustomParams().put("taskid",taskId);
                OpenStyle openStyle = lsp.getOpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                StyleCss styleCss = new StyleCss();
                openStyle.setInlineStyleCss(styleCss);
                this.getView().showForm(lsp);
            }
        }
    }
}
