/*
 * Archive schema list limited to movingtype "0" that adds a license check and enable-time checks
 * in front of the base plugin. preOpenForm runs the CBS_ARCHIVE perform-group license check before
 * the list opens. beforeDoOperation rejects gated operations while AccountEnable.isEnable() is
 * false. For enable, it then requires each selected schema to have a schedule plan id and at least
 * one archive rule. Only when all of these pass does it hand off to the base plugin, which applies
 * its own account, enable, delete and execute handling.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;

import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ArchiveSchemaListPlugin extends ArchiveSchemaBaseListPlugin implements ArchiveConstant {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("movingtype", "=", "0"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        if (("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey) || "enable".equals(operateKey) || "execute".equals(operateKey)) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f52\u6863\u529f\u80fd\u672a\u542f\u7528\u3002", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The checks stop at the first failing schema and cancel the enable for the whole
        // selection; the plan id is checked before the rules, so a schema missing both reports
        // only the plan.
        if ("enable".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                // The cast needs a Long primary key; any other key type throws ClassCastException
                // here.
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                DynamicObject queryObj = BusinessDataServiceHelper
                        .loadSingle(id, "bos_cbs_archi_schema");
                String number = queryObj.getString("number");
                String planId = queryObj.getString("scheduleplanid");
                DynamicObjectCollection entryEntity = queryObj.getDynamicObjectCollection("entryentity");
                if (StringUtils.isEmpty(planId)) {
                    view.showTipNotification(
                            String.format(ResManager.loadKDString("%s\u6267\u884c\u8ba1\u5212\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ArchiveSchemaListPlugin_0", "bos-cbs-plugin", new Object[0]), number));
                    e.setCancel(true);
                    return;
                }
                // 归档规则不能为空。
                if (CollectionUtils.isEmpty(entryEntity)) {
                    view.showTipNotification(
                            String.format(ResManager.loadKDString("%s\u5f52\u6863\u89c4\u5219\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ArchiveSchemaListPlugin_1", "bos-cbs-plugin", new Object[0]),
                                    number));
                    e.setCancel(true);
                    return;
                }
            }
        }
        if (("enable".equals(operateKey) || "execute".equals(operateKey) || "disable".equals(operateKey) || ("new".equals(operateKey)))
                && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f52\u6863\u529f\u80fd\u672a\u542f\u7528\u3002", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Because the hand-off comes last, the base checks run only after these schema checks have
        // passed. These are the account configuration check, the immediate run of a one-shot plan
        // on enable, the running-schedule guard on delete and the validation on execute.
        super.beforeDoOperation(e);
    }
}
