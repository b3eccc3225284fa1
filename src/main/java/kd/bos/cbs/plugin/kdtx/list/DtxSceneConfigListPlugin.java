/*
 * Backs a list page whose rows are the scene records returned by a shared Compensate instance
 * rather than the list's own query, and opens the bos_kdtx_scenes form as a modal for a selected
 * row. The data provider installed before the list is built maps each scene record to one row.
 * Toolbar clicks on modify or view pass the first selected row's primary key as the itemId custom
 * parameter, and open the form in edit or view status to match the button.
 */
package kd.bos.cbs.plugin.kdtx.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;

/**
 * 事务场景配置
 **/
public class DtxSceneConfigListPlugin extends AbstractListPlugin {


    public static final String MODIFY = "modify";
    public static final String VIEW = "view";

    public static final String BIZ_SCENES = "bos_kdtx_scenes";

    /**
     * Created once in the static initializer and shared by every instance of this plugin; the data
     * provider calls it on each page load.
     */
    private static Compensate compensate;
    static {
        compensate = getCompensateImpl();
    }

    private static Compensate getCompensateImpl() {
        return new DtxCompensate();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks reach itemClick only after this listener is registered.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ListView view = (ListView) this.getView();
        if (MODIFY.equals(itemKey) || VIEW.equals(itemKey)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(BIZ_SCENES);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // Only the first selected row is used; with nothing selected the user is prompted
            // to select a row.
            if (view.getSelectedRows().isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请先选择一行数据。", "DtxSceneConfigListPlugin_0", "bos-cbs-plugin"));
                return;
            }
            // The key is sent as a string under itemId, so the opened form must read it back by
            // that name.
            String itemId = view.getSelectedRows().get(0).getPrimaryKeyValue().toString();
            fsp.setCustomParam("itemId", itemId);
            if ("modify".equals(itemKey)) {
                fsp.setStatus(OperationStatus.EDIT);
            } else {
                fsp.setStatus(OperationStatus.VIEW);
            }
            view.showForm(fsp);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The base call is made only to get a collection bound to the list's row type. Its
                // rows are cleared so that only scene records appear, and every call returns the
                // full scene list whatever start and limit are.
                DynamicObjectCollection rows = super.getData(start, limit);
                rows.clear();
                List<BaseTxSceneInfo> list = compensate.queryTxSceneInfo();
                for (BaseTxSceneInfo sceneInfo : list) {
                    DynamicObject item = new DynamicObject(rows.getDynamicObjectType());
                    // Each scene record becomes one row; the scene name goes into tx_desc and the
                    // scene id into id.
                    item.set("code", sceneInfo.getCode());
                    item.set("tx_desc", sceneInfo.getName());
                    item.set("app", sceneInfo.getApp());
                    item.set("remark", sceneInfo.getRemark());
                    item.set("id", sceneInfo.getId());
                    rows.add(item);
                }
                return rows;
            }
        });
    }

}
