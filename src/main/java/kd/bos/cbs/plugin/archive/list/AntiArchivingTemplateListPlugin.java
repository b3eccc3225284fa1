/*
 * Adds anti-archive toolbar buttons to a list of archived data and turns their clicks into
 * reverse-archive tasks. getEntityType inserts an "anti_archiving" button, plus an
 * "all_anti_archiving" button when ArchiveControlConfig allows it. itemClick checks that archiving
 * is enabled, and for the single button that rows are selected, then asks for confirmation.
 * confirmCallBack submits the task through ArchiveManager using the "id" show parameter as the
 * entity record id, pauses two seconds and refreshes the list. The filter handlers repeat the
 * once-per-page route setup and filter reset of AntiArchivingTemplateBDListPlugin.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.config.ArchiveControlConfig;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.control.BarItemAp;

public class AntiArchivingTemplateListPlugin extends AbstractListPlugin implements ArchiveConstant, ArchiveLogable {

    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar key so that itemClick receives its clicks.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        IFormView view = getView();
        IPageCache pageCache = this.getPageCache();
        String isInitBarItem = pageCache.get("isInitBarItem");
        // The "isInitBarItem" cache flag keeps the buttons from being added again on later
        // getEntityType calls for the same page.
        if (!Boolean.parseBoolean(isInitBarItem)) {
            Container tb = view.getControl("toolbarap");
            BarItemAp barItemAp = new BarItemAp();
            barItemAp.setId("anti_archiving");
            barItemAp.setKey("anti_archiving");
            barItemAp.setName(new LocaleString(ResManager.loadKDString("反归档","AntiArchivingTemplateListPlugin_3", "bos-cbs-plugin")));
            barItemAp.setBusyTip(new LocaleString(ResManager.loadKDString("反归档中，请等候。","AntiArchivingTemplateListPlugin_4", "bos-cbs-plugin")));
            Map<String, Object> control = barItemAp.createControl();
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(control);
            // The "all" button exists only while the control config enables full anti-archiving,
            // so its click branch is reachable only then.
            if (ArchiveControlConfig.isAllAntiArchiveEnable()) {
                BarItemAp allAntiArchive = new BarItemAp();
                allAntiArchive.setId("all_anti_archiving");
                allAntiArchive.setKey("all_anti_archiving");
                allAntiArchive.setName(new LocaleString(ResManager.loadKDString("全部反归档","AntiArchivingTemplateListPlugin_5", "bos-cbs-plugin")));
                allAntiArchive.setBusyTip(new LocaleString(ResManager.loadKDString("全部反归档中，请等候。","AntiArchivingTemplateListPlugin_6", "bos-cbs-plugin")));
                items.add(allAntiArchive.createControl());
            }
            // Both buttons are added in one call, after the list is complete.
            tb.addControls(items);
            pageCache.put("isInitBarItem", "true");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // This check guards both anti-archive keys before either branch runs; any other key skips
        // it and matches no branch below.
        if (("anti_archiving".equals(itemKey)) || ("all_anti_archiving".equals(itemKey))) {
            if (!AccountEnable.isEnable()) {
                getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6","bos-cbs-plugin"));
                return;
            }
        }
        if ("anti_archiving".equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // An empty selection stops here, before any confirm dialog is shown.
            if (selectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","AntiArchivingTemplateListPlugin_0", "bos-cbs-plugin"));
                return;
            }
            String confirmTip = ResManager.loadKDString("将对所选数据进行反归档操作，是否确认？", "AntiArchivingTemplateListPlugin_1","bos-cbs-plugin");
            // The callback id "antiArchive" is what confirmCallBack matches; it differs from the
            // button key "anti_archiving".
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("antiArchive");
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
        else if ("all_anti_archiving".equals(itemKey)) {
            String confirmTip = ResManager.loadKDString("将对所有数据进行反归档操作，是否确认？", "AntiArchivingTemplateListPlugin_2","bos-cbs-plugin");
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("all_antiArchive");
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Choosing No, or closing the dialog, does nothing.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (messageBoxClosedEvent.getCallBackId().equals("antiArchive")) {
                BillList billList = this.getControl("billlistap");
                Object id = getView().getFormShowParameter().getCustomParam("id");
                // The id is widened to long whether it arrives as an Integer or a Long; for
                // example, Integer 42 becomes 42L.
                long entityRecordId = id instanceof Integer ? ((Integer) id).longValue() : ((Long) id).longValue();
                // The selection is read again at confirm time rather than kept from the click, so
                // it reflects the rows selected when Yes is pressed.
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                List<Object> pkIds = new ArrayList<>(selectedRows.size());
                for (ListSelectedRow selectedRow : selectedRows) {
                    Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                    pkIds.add(primaryKeyValue);
                }
                // One reverse task is queued for this entity record, covering the collected
                // primary keys.
                ArchiveManager.get().addArchiveReverseTask(entityRecordId, pkIds);
                try {
                    // The refresh follows a fixed two-second pause; an interrupt is only logged,
                    // and the refresh still runs.
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    log.error("TimeUnit sleep failed:" + e.getMessage(),e);
                }
                this.getView().invokeOperation("refresh");
            }
            else if (messageBoxClosedEvent.getCallBackId().equals("all_antiArchive")) {
                Object id = getView().getFormShowParameter().getCustomParam("id");
                long entityRecordId = id instanceof Integer ? ((Integer) id).longValue() : ((Long) id).longValue();
                // Here a failure to queue the full reverse task is only logged and the list is
                // still refreshed; in the selected-rows branch an exception from
                // addArchiveReverseTask is not caught.
                try {
                    ArchiveManager.get().addArchiveReverseTask(entityRecordId);
                }
                catch (Exception e) {
                    log.error("All Anti-Archive failed:" + e.getMessage(), e);
                }
                try {
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    log.error("TimeUnit sleep failed:" + e.getMessage(),e);
                }
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs filterContainerInitArgs) {
        // Same once-per-page setup as in AntiArchivingTemplateBDListPlugin: clear filter defaults,
        // then set the route key from the "entityNumber" entity and the archive key from
        // "archiveRoute".
        IPageCache pageCache = this.getPageCache();
        String firstInitContainer = pageCache.get("firstInitContainer");
        if (!Boolean.parseBoolean(firstInitContainer)) {
            List<FilterColumn> commonFilterColumns = filterContainerInitArgs.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                commonFilterColumn.setDefaultValue(null);
            }
            FilterContainerInitEvent filterContainerInitEvent = filterContainerInitArgs.getFilterContainerInitEvent();
            FilterContainer filterContainer = (FilterContainer) filterContainerInitEvent.getSource();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String entityNumber = (String)formShowParameter.getCustomParam("entityNumber");
            String archiveKey = (String)formShowParameter.getCustomParam("archiveRoute");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String dbRouteKey = dataEntityType.getDBRouteKey();
            ControlContext context = filterContainer.getContext();
            context.setRouteKey(dbRouteKey);
            context.setArchiveKey(archiveKey);
            pageCache.put("firstInitContainer", "true");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        IPageCache pageCache = this.getPageCache();
        String firstInitFilter = pageCache.get("firstInitFilter");
        // Custom filters are cleared only on the first setFilter call of the page.
        if (!Boolean.parseBoolean(firstInitFilter)) {
            e.getCustomQFilters().clear();
            pageCache.put("firstInitFilter", "true");
        }
    }
}
