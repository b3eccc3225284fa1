/*
 * Guards operations on the list of archive bill configurations and sorts that list by id, newest
 * first. Edit-type operations are cancelled with a tip when archiving is not enabled for the
 * account. For delete, each selected record is loaded and getErrorMsg reports whether an index
 * config, cascade config or archive/clear rule still depends on its entity number. If any selected
 * row has such a dependency, the whole delete is cancelled and every collected message is shown in
 * one dialog.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/** 
 * @Description: 单据配置--列表界面插件
 */
public class ArchiveBillSetListPlugin extends AbstractListPlugin implements ArchiveConstant{
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the sort order is set here; no filter is added to the event.
        e.setOrderBy("id desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IFormView view = this.getView();
        String operateKey = formOperate.getOperateKey();
        // The enabled check covers just these five keys; delete and other operations skip it and
        // go on to the checks below.
        if (("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey) ||
                "enable".equals(operateKey) || "execute".equals(operateKey)) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
            args.setCancel(true);
            // Returning here keeps a cancelled operation from also running the delete checks.
            return;
        }

        // This key is matched ignoring case, unlike the exact matches above.
        if ("delete".equalsIgnoreCase(formOperate.getOperateKey())) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            List<String> errorMsgList = new LinkedList<>();
            // Every selected row is checked even after one fails, so the dialog can list all
            // blocked records at once.
            for (ListSelectedRow listSelectedRow : listSelectedData) {
                DynamicObject billSet = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "bos_cbs_archi_billset");
                String errorMsg = getErrorMsg(billSet);
                if(!StringUtils.isEmpty(errorMsg)){
                    errorMsgList.add(errorMsg);
                }
            }
            // One blocked row cancels the whole batch, so every selected row counts as failed:
            // with 4 selected, the title reads 4 in total, 0 deleted, 4 failed.
            if (!CollectionUtils.isEmpty(errorMsgList)) {
                int size = listSelectedData.size();
                String title = String.format(ResManager.loadKDString("共%1s条单据，删除成功0条，失败%2s条。", "ArchiveBillSetListPlugin_4",
                        "bos-cbs-plugin"), size, size);
                view.showMessage(title ,String.join("\n", errorMsgList), MessageTypes.Default);
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns an empty string when nothing depends on the entity, otherwise one message for the
     * first dependency found, in this order: index config, cascade config, then an archive rule.
     * For an archive rule, the is_store flag only decides whether the message names an archive
     * rule or a clear rule; both branches use the same lookup.
     */
    private String getErrorMsg(DynamicObject billSet) {
        boolean isStore = billSet.getBoolean("is_store");
        String entityNumber = billSet.getString("number");
        String errMsg = "";
        if (ArchiveBillConfigUtils.existIndexConfig(entityNumber)) {
            errMsg = ResManager.loadKDString("%s：已存在归档索引配置，请先删除归档索引配置再操作。", "ArchiveBillSetListPlugin_0", "bos-cbs-plugin", entityNumber);
        } else if (ArchiveBillConfigUtils.existCascadeConfig(entityNumber)) {
            errMsg = ResManager.loadKDString("%s：已存在归档级联配置，请先删除归档级联配置再操作。", "ArchiveBillSetListPlugin_1", "bos-cbs-plugin", entityNumber);
        } else if (ArchiveBillConfigUtils.existsArchiveConfig(entityNumber) && isStore) {
            errMsg = ResManager.loadKDString("%s：已存在归档规则，请先删除归档规则再操作。", "ArchiveBillSetListPlugin_2", "bos-cbs-plugin", entityNumber);
        } else if (ArchiveBillConfigUtils.existsArchiveConfig(entityNumber) && !isStore) {
            errMsg = ResManager.loadKDString("%s：已存在清除规则，请先删除清除规则再操作。", "ArchiveBillSetListPlugin_3", "bos-cbs-plugin", entityNumber);
        }
        return errMsg;
    }

}
