/*
 * Drives a list of archived bills for one entity, from which records can be sent back out of the
 * archive (reverse-archived). preOpenForm refuses to open when custom parameters are passed
 * without entityNumber. initialize points the bill list at that entity and its routes.
 * getEntityType adds an optional "all" toolbar button once per page, using a page-cache flag.
 * Toolbar clicks and operations become yes/no confirms, and confirmCallBack matches their callback
 * ids to queue reverse tasks through ArchiveManager before refreshing the list.
 */
package kd.bos.cbs.plugin.archive.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveManager;
import kd.bos.bill.BillShowParameter;
import kd.bos.cbs.plugin.archive.common.config.ArchiveControlConfig;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.metadata.form.control.BarItemAp;

public class ArchiveReverseFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, ArchiveLogable,
    ArchiveConstant {
    /**
     * Design keys of the bill list and toolbar controls; every getControl call and the item-click
     * registration depend on these strings matching the form.
     */
    private static final String billListAP = "billlistap";
    private static final String toolBar = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        // 监听定制工具栏
        this.addItemClickListeners(new String[] { toolBar });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
        // The check only runs when some custom parameters exist, so an open with no parameters at
        // all is let through, while one with parameters but no entityNumber is cancelled with a
        // hint to use the archived-bills menu.
        if (!customParams.isEmpty()) {
            String entityNumber = (String)customParams.get("entityNumber");
            if (Objects.isNull(entityNumber)) {
                e.setCancelMessage(ResManager.loadKDString("请从已归档单据菜单入口进入。",
                    "ArchiveReverseFormPlugin_0", "bos-cbs-plugin"));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void initialize() {
        IPageCache pageCache = this.getPageCache();
        String isInit = pageCache.get("isInit");
        // The list is configured only while the cached isInit flag is not the string "true"; a
        // missing value parses as false.
        if (!Boolean.parseBoolean(isInit)) {
            IFormView view = this.getView();
            BillList antiArchiveList = view.getControl(billListAP);
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            if (!customParams.isEmpty()) {
                String entityNumber = (String)customParams.get("entityNumber");
                // Without entityNumber the list keeps its designed form id and gets no hyperlink
                // listener, so bill-number links do nothing.
                if (Objects.nonNull(entityNumber)) {
                    String route = (String)customParams.get("route");
                    String archiveRoute = (String)customParams.get("archiveRoute");
                    // 给BillList设置下元数据id
                    antiArchiveList.setBillFormId(entityNumber);
                    // 设置数据中心与归档中心的路由
                    antiArchiveList.getListModel().setRouteKey(route);
                    // These are the same route and archiveRoute parameters hyperLinkClick reads
                    // later, so the list and any bill opened from it use one routing pair.
                    antiArchiveList.getListModel().setAchiveKey(archiveRoute);
                    // 反归档界面的编号超链可以打开原单据
                    antiArchiveList.addHyperClickListener(this);
                }
            }
        }
    }

    /**
     * Can run more than once per page; the isInitBarItem cache flag limits the toolbar change to
     * the first call. The flag is set even when the config disables the button, so the config is
     * consulted only once per page.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        String isInitBarItem = pageCache.get("isInitBarItem");
        // 添加按钮菜单
        if (!Boolean.parseBoolean(isInitBarItem)) {
            // 全部反归档按钮
            if (ArchiveControlConfig.isAllAntiArchiveEnable()) {
                Container tb = view.getControl(toolBar);
                BarItemAp allAntiArchive = new BarItemAp();
                List<Map<String, Object>> items = new ArrayList<>();
                allAntiArchive.setId("all_anti_archiving");
                // The key all_anti_archiving is the exact string itemClick matches and
                // beforeDoOperation handles as an operation key; changing it here breaks both.
                allAntiArchive.setKey("all_anti_archiving");
                allAntiArchive.setName(
                    new LocaleString(ResManager.loadKDString("全部反归档", "ArchiveReverseFormPlugin_1", "bos-cbs-plugin")));
                allAntiArchive.setBusyTip(new LocaleString(
                    ResManager.loadKDString("全部反归档中，请等候。", "ArchiveReverseFormPlugin_2", "bos-cbs-plugin")));
                items.add(allAntiArchive.createControl());
                // createControl turns the designed item into the map form that addControls takes,
                // so the button is added at runtime rather than in the form design.
                tb.addControls(items);
            }

            pageCache.put("isInitBarItem", "true");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        BillList billList = this.getControl(billListAP);
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // Only the billno or number columns open a bill; clicks on other hyperlink fields are
        // ignored.
        if ("billno".equals(fieldName) || "number".equals(fieldName)) {
            IFormView view = this.getView();
            FormShowParameter showParameter = view.getFormShowParameter();
            // 获取当前归档中心某单据归档的单据的元数据id
            String entityNumber = (String)showParameter.getCustomParam("entityNumber");
            // 数据中心与归档中心的路由
            String route = (String)showParameter.getCustomParam("route");
            String archiveRoute = (String)showParameter.getCustomParam("archiveRoute");
            // With no current row there is no primary key to open, so the click does nothing.
            if (Objects.nonNull(currentSelectedRowInfo)) {
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                BillShowParameter bsp = new BillShowParameter();
                bsp.setFormId(entityNumber);
                bsp.setRouteKey(route);
                bsp.setArchiveKey(archiveRoute);
                bsp.setPkId(primaryKeyValue);
                // The bill opens in a new main tab under the list's entity id, route and archive
                // keys, keyed by the clicked row's primary key.
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 打开原单据界面
                view.showForm(bsp);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the added all_anti_archiving button is handled here; invoking the operation leads
        // into beforeDoOperation, which shows the confirm.
        if ("all_anti_archiving".equals(itemKey)) {
            // 执行反归档操作
            this.getView().invokeOperation("all_anti_archiving");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.getModel();
        FormOperate form = (FormOperate)args.getSource();
        String itemKey = form.getOperateKey();
        // anti_archiving works on checked rows: with none checked it only shows a tip, otherwise
        // it asks for confirmation under callback id antiArchive.
        if ("anti_archiving".equals(itemKey)) {
            // 表格控件
            BillList billList = this.getControl(billListAP);
            // 获取勾选数据
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "AntiArchivingTemplateListPlugin_0", "bos-cbs-plugin"));
            } else {
                // 弹出确认框
                String confirmTip = ResManager.loadKDString("将对所选数据进行反归档操作，是否确认？", "AntiArchivingTemplateListPlugin_1",
                    "bos-cbs-plugin");
                // The callback id must equal the string compared in confirmCallBack, or a Yes
                // answer does nothing.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("antiArchive");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBackListener);
            }
        } else if ("all_anti_archiving".equals(itemKey)) {
            // 全部反归档
            String confirmTip = ResManager.loadKDString("将对所有数据进行反归档操作，是否确认？", "AntiArchivingTemplateListPlugin_2", "bos-cbs-plugin");
            // No selection check here, because this path reverse-archives every record of the
            // scheme record rather than the checked rows.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("all_antiArchive");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                confirmCallBackListener);
        } else if ("bar_refresh".equals(itemKey)) {
            // 刷新前清理勾选,找出billList
            BillList billList = getControl(billListAP);
            // Clearing the checks first means rows checked before the refresh are not still
            // counted by the next anti_archiving.
            billList.clearSelection();
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 确认框点击是之后的处理
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // A No answer, or any other callback id, leaves the list untouched.
            if (messageBoxClosedEvent.getCallBackId().equals("antiArchive")) {
                // 表格控件
                BillList billList = getControl(billListAP);
                // The scheme record id comes from the form's custom parameters, not from the rows.
                Object id = this.getView().getFormShowParameter().getCustomParam("id");
                // 归档方案记录id
                long entityRecordId = id instanceof Integer ? (Integer)id : (Long)id;
                // 获取勾选数据
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // 获取主键值
                List<Object> pkIds = new ArrayList<>(selectedRows.size());
                for (ListSelectedRow selectedRow : selectedRows) {
                    Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                    pkIds.add(primaryKeyValue);
                }
                // 添加反归档任务
                ArchiveManager.get().addArchiveReverseTask(entityRecordId, pkIds);
                // No try block on this path, so if adding the task throws, neither the success tip
                // nor the refresh happens.
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("已成功添加反归档任务。", "AntiArchivingTemplateListPlugin_7", "bos-cbs-plugin"));
                this.getView().invokeOperation("refresh");
            } else if (messageBoxClosedEvent.getCallBackId().equals("all_antiArchive")) {
                Object id = this.getView().getFormShowParameter().getCustomParam("id");
                // 归档方案记录id
                long entityRecordId = id instanceof Integer ? (Integer)id : (Long)id;
                try {
                    // 添加反归档任务
                    ArchiveManager.get().addArchiveReverseTask(entityRecordId);
                    // On this path a failure is only logged: the user gets no error message, and
                    // the list is refreshed either way.
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("已成功添加反归档任务。", "AntiArchivingTemplateListPlugin_7", "bos-cbs-plugin"));
                } catch (Exception e) {
                    log.error("All Anti-Archive failed:" + e.getMessage(), e);
                }
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
