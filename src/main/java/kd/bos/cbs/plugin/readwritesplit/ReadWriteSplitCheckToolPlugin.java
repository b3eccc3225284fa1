/*
 * Backs a form that checks whether reads for a chosen scene (bill list, report or custom key) and
 * object number would go to a slave database. The user picks a scene and then an entity (for
 * report and bill list) or a number. The route combo is filled from the MC database instance list,
 * and its value is taken from that entity's route key where one is known. Pressing OK refreshes
 * the embedded list, whose provider is replaced in createListDataProvider by
 * EventListDataProvider, built from the current scene, number and route. That provider asks
 * RWManager for a check result, adds one row per check and ends with a conclusion row.
 */
package kd.bos.cbs.plugin.readwritesplit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.splittingread.RWManager;
import kd.bos.db.splittingread.RWScenes;
import kd.bos.db.splittingread.SlaveDBCheckResult;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReadWriteSplitCheckToolPlugin extends AbstractFormPlugin implements CreateListDataProviderListener, BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(ReadWriteSplitCheckToolPlugin.class);
    private static final String PROP_SCENES = "scenes";
    private static final String PROP_ENTITY_NO = "entity_no";
    private static final String PROP_BILLNO = "billno";
    private static final String BTN_OK = "btnok";
    private static final String PROP_DBROUTE = "dbroute";

    @Override
    public void initialize() {
        // Registering here means every load of the list goes through createListDataProvider, so
        // the rows always reflect the current form values rather than the list's default query.
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Fills the route choices first, so that a route value set later by setDBRouteCombo in
        // this method refers to an already loaded item.
        this.initDBRouteCombo();
        // The entity field starts hidden and is only shown once the scenes property changes to
        // report or bill list.
        this.getView().setVisible(false, PROP_ENTITY_NO);
        FormView billView = (FormView) e.getSource();
        IDataModel model = this.getModel();
        FormShowParameter parameter = billView.getFormShowParameter();
        // The opener can preselect scene and number through custom parameters; a null scene makes
        // setDBRouteCombo return without touching the route.
        String scenes = (String) parameter.getCustomParam(PROP_SCENES);
        if (scenes != null) {
            model.setValue(PROP_SCENES, scenes);
        }
        String billno = (String) parameter.getCustomParam(PROP_BILLNO);
        if (billno != null) {
            model.setValue(PROP_BILLNO, billno);
        }
        this.setDBRouteCombo(scenes, billno);
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit ctl = this.getControl(PROP_ENTITY_NO);
        ctl.addBeforeF7SelectListener(this);
        Button ok = this.getControl(BTN_OK);
        ok.addClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the entity_no picker is restricted; other F7 fields pass through untouched.
        if (beforeF7SelectEvent.getProperty().getName().equals(PROP_ENTITY_NO)) {
            Object scenesObj = this.getModel().getValue(PROP_SCENES);
            if (scenesObj == null) {
                return;
            }
            String scenes = (String) scenesObj;
            // Custom and unknown values (fromValue gives null) both fall into the last branch,
            // which cancels the picker, so an entity can only be picked for bill list or report.
            ReadWriteScenesEnum scenesEnum = ReadWriteScenesEnum.fromValue(scenes);
            QFilter filter = null;
            if (scenesEnum == ReadWriteScenesEnum.BILL_LIST) {
                // Bill list accepts both bill and base data form models, while report accepts only
                // report models.
                filter = new QFilter("modeltype", "in", Lists.newArrayList("BillFormModel", "BaseFormModel"));
            } else if (scenesEnum == ReadWriteScenesEnum.REPORT) {
                filter = new QFilter("modeltype", "=", "ReportFormModel");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bfb\u5199\u5206\u79bb\u914d\u7f6e\u76ee\u524d\u4ec5\u652f\u6301\u5bf9\uff1a\u5355\u636e\uff0c\u57fa\u7840\u8d44\u6599\uff0c\u62a5\u8868 \u8fdb\u884c\u914d\u7f6e\u3002", "ReadWriteAllowTypes", "bos-cbs-plugin"));
                beforeF7SelectEvent.setCancel(true);
            }
            // The filter stays null only on the cancelled branch, so nothing is added to a
            // cancelled selection.
            if (filter != null) {
                beforeF7SelectEvent.getCustomQFilters().add(filter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, so a multi-row change is handled as if
        // just its first row changed.
        if (e.getChangeSet() != null && e.getChangeSet().length != 0) {
            ChangeData changeData = e.getChangeSet()[0];
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            if (PROP_SCENES.equals(propertyName)) {
                String value = (String) changeData.getNewValue();
                ReadWriteScenesEnum scenes = ReadWriteScenesEnum.fromValue(value);
                boolean entityPropVisit = false;
                // fromValue may return null for an unknown value, so the switch runs only for a
                // known scene.
                if (scenes != null) {
                    switch (scenes) {
                        case REPORT:
                        case BILL_LIST:
                            entityPropVisit = true;
                            break;
                        default:
                            break;
                    }
                }

                // The two fields are shown in turn: report and bill list show the entity picker
                // and hide the number, and every other scene, including an unknown one, shows the
                // number for manual entry.
                view.setVisible(entityPropVisit, PROP_ENTITY_NO);
                view.setVisible(!entityPropVisit, PROP_BILLNO);
                // Clearing all three stops an entity, number or route from a previous scene being
                // checked against the new one; a null entity value is skipped by the check below.
                model.setValue(PROP_ENTITY_NO, null);
                model.setValue(PROP_BILLNO, null);
                model.setValue(PROP_DBROUTE, null);
            } else if (PROP_ENTITY_NO.equals(propertyName)) {
                DynamicObject value = (DynamicObject) changeData.getNewValue();
                if (value != null) {
                    // The entity's number becomes billno, which is the key EventListDataProvider
                    // passes to RWManager, and the route is then read from that entity.
                    String billNumber = value.getString("number");
                    model.setValue(PROP_BILLNO, billNumber);
                    this.setDBRouteCombo((String) model.getValue(PROP_SCENES), billNumber);
                }
            }
        }
    }

    /**
     * Builds the route choices from writable instances: the caption is the instance name for zh_CN
     * and zh_TW and the number otherwise, while the stored value is always the number. For
     * example, an instance with name A and number db1 shows A to a zh_CN user and db1 to others,
     * both storing db1.
     */
    private void initDBRouteCombo() {
        JSONArray dbinstanceList = getDbInstanceList();
        Lang lang = RequestContext.get().getLang();
        ArrayList<ComboItem> combo = new ArrayList<>(dbinstanceList.size());
        for (int i = 0; i < dbinstanceList.size(); i++) {
            JSONObject object = dbinstanceList.getJSONObject(i);
            String caption = object.getString("name");
            if (Lang.zh_CN != lang && Lang.zh_TW != lang) {
                caption = object.getString("number");
            }
            String value = object.getString("number");
            ComboItem item = new ComboItem(new LocaleString(caption), value);
            combo.add(item);
        }

        ComboEdit dbCombo = this.getView().getControl(PROP_DBROUTE);
        dbCombo.setComboItems(combo);
    }

    /**
     * Only report and bill list derive the route, by creating an empty object of the entity
     * numbered key and reading its data entity type's route key; custom and unknown scenes leave
     * the route as the user chose it.
     */
    private void setDBRouteCombo(String scenesString, String key) {
        ReadWriteScenesEnum scenesEnum = ReadWriteScenesEnum.fromValue(scenesString);
        if (scenesEnum == null) {
            return;
        }

        switch (scenesEnum) {
            case REPORT:
            case BILL_LIST: {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(key);
                String dbRoute = dynamicObject.getDataEntityType().getDBRouteKey();
                this.getModel().setValue(PROP_DBROUTE, dbRoute);
                break;
            }
            default: {
                break;
            }
        }
    }

    // Queries the MC service for the current data center's database instances, keeping only writable ones.
    public static JSONArray getDbInstanceList() {
        HashMap<String, String> header = new HashMap<>(1);
        header.put("Content-type", "application/json");
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("dataCenterId", RequestContext.get().getAccountId());
        // If the mc.server.url system property is blank, no call is made and the method returns an
        // empty array, leaving the route combo with no items.
        String host = System.getProperty("mc.server.url");

        JSONArray data = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                // The request sends the current account id as dataCenterId with a JSON content
                // type header.
                String sHttpResponse = LoginMCService.create().callMcApiService("/kapi/app/mc/GetDbInstanceListService", "application/json", header, params, 30);
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    // Only a response with errorcode 100 is used; any other code, a blank response
                    // or an exception leaves data empty, and exceptions are only logged.
                    if (resp.getInteger("errorcode") == 100) {
                        data = resp.getJSONArray("data");
                    }
                }
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }

        // Instances flagged readonly are dropped, so only writable ones become route choices.
        JSONArray array = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            JSONObject object = data.getJSONObject(i);
            if (object.getBoolean("readonly")) {
                continue;
            }
            array.add(object);
        }
        return array;
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            // Only the OK button triggers the check; super.click still runs for every click.
            if (BTN_OK.equals(btn.getKey())) {
                check();
            }
        }
        super.click(evt);
    }

    private void check() {
        BillList billList = this.getControl("billlistap");
        // Reloading the list goes through the provider built in createListDataProvider, so the
        // check uses the scene, number and route held in the model at the moment of the click.
        billList.refreshData();
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        IDataModel model = this.getModel();
        String scenes = (String) model.getValue(PROP_SCENES);
        String billno = (String) model.getValue(PROP_BILLNO);
        String routeKey = (String) model.getValue(PROP_DBROUTE);
        // An unknown scene gives a null enum, which makes the provider return an empty collection
        // without calling RWManager.
        ReadWriteScenesEnum scenesEnum = ReadWriteScenesEnum.fromValue(scenes);
        beforeCreateListDataProviderArgs.setListDataProvider(new ReadWriteSplitCheckToolPlugin.EventListDataProvider(scenesEnum, billno, routeKey));
    }

    /**
     * Produces the check rows in place of a database query; each row is an rw_split_check_event
     * object holding event text, result text, comment and result_code.
     */
    public static class EventListDataProvider extends ListDataProvider {
        private final RWScenes scenes;
        private final String billno;
        private final String routeKey;

        /**
         * Maps the form's scene enum to RWScenes; null or an unmapped value leaves scenes null,
         * which getData treats as missing input.
         */
        public EventListDataProvider(ReadWriteScenesEnum scenes, String billno, String routeKey) {
            this.billno = billno;
            this.routeKey = routeKey;

            if (scenes == null) {
                this.scenes = null;
            } else {
                switch (scenes) {
                    case REPORT: {
                        this.scenes = RWScenes.report;
                        break;
                    }
                    case BILL_LIST: {
                        this.scenes = RWScenes.billlist;
                        break;
                    }
                    case CUSTOM: {
                        this.scenes = RWScenes.custom;
                        break;
                    }
                    default: {
                        this.scenes = null;
                    }
                }
            }
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The collection is created with the row type even when it ends up empty, so the list
            // still has the right columns.
            DynamicObjectType dataType = (DynamicObjectType) BusinessDataServiceHelper.newDynamicObject("rw_split_check_event").getDataEntityType();
            DynamicObjectCollection collection = new DynamicObjectCollection(dataType, false);

            // Any missing input (scene, number or route) returns no rows and skips RWManager
            // entirely.
            if (this.scenes == null || this.billno == null || routeKey == null) {
                return collection;
            }

            // The order matters: the infrastructure checks run first and may clear the slave-first
            // flag, key configuration then ANDs its own finding into it, and the conclusion reads
            // the final flag.
            SlaveDBCheckResult checkResult = RWManager.getInstance().getCheckSlaveDBResult(this.scenes, this.billno, this.routeKey);
            this.setGlobalCheckResult(collection, checkResult);
            this.setAccountCheckResult(collection, checkResult);
            this.setSlaveDBListCheckResult(collection, checkResult);
            this.setKeyConfigCheckResult(collection, checkResult);
            this.setCheckConclusion(collection, checkResult);
            return collection;
        }

        /**
         * All three counts rerun getData, so each count performs a full check; start and limit are
         * ignored and every row comes back at once.
         */
        public int getBillDataCount() {
            return this.getData(0, 0).size();
        }

        public int getRealCount() {
            return this.getData(0, 0).size();
        }

        public int getMaxCount() {
            return this.getData(0, 0).size();
        }

        /**
         * A disabled global parameter adds a highlighted row and forces the conclusion to master
         * first.
         */
        private void setGlobalCheckResult(DynamicObjectCollection collection, SlaveDBCheckResult result) {
            String event = ResManager.loadKDString("是否开启读写分离全局参数。", "ReadWriteSplitCheckToolPlugin_0", "bos-cbs-plugin");
            if (result.isGlobalEnable()) {
                this.newCheckEvent(collection, event, ResManager.loadKDString("已开启", "ReadWriteSplitCheckToolPlugin_14", "bos-cbs-plugin"), "", false);
            } else {
                result.setSlaveFirst(false);
                this.newCheckEvent(collection, event, ResManager.loadKDString("已关闭", "ReadWriteSplitCheckToolPlugin_15", "bos-cbs-plugin"), "", true);
            }
        }

        private void setAccountCheckResult(DynamicObjectCollection collection, SlaveDBCheckResult result) {
            String event = ResManager.loadKDString("当前数据中心是否开启【读写分离】。", "ReadWriteSplitCheckToolPlugin_1", "bos-cbs-plugin");
            if (result.isCurrentAccountEnable()) {
                this.newCheckEvent(collection, event, ResManager.loadKDString("已开启", "ReadWriteSplitCheckToolPlugin_14", "bos-cbs-plugin"), "", false);
            } else {
                this.newCheckEvent(collection, event, ResManager.loadKDString("已关闭", "ReadWriteSplitCheckToolPlugin_15", "bos-cbs-plugin"), "", true);
                result.setSlaveFirst(false);
            }
        }

        private void setSlaveDBListCheckResult(DynamicObjectCollection collection, SlaveDBCheckResult result) {
            // The event text names the route key, so the row says which database the slave list
            // belongs to.
            String event = ResManager.loadKDString("分库【%1$s】是否配置从库。", "ReadWriteSplitCheckToolPlugin_2", "bos-cbs-plugin", routeKey);
            List<SlaveDBCheckResult.DatabaseInfo> slaveList = result.getSlaveInfoList();
            // With no slaves the load factor and sync status rows are left out, since there is
            // nothing to measure.
            if (slaveList == null || slaveList.isEmpty()) {
                this.newCheckEvent(collection, event, ResManager.loadKDString("未配置", "ReadWriteSplitCheckToolPlugin_23", "bos-cbs-plugin"), "", true);
                result.setSlaveFirst(false);
            } else {
                this.newCheckEvent(collection, event, ResManager.loadKDString("已配置", "ReadWriteSplitCheckToolPlugin_22", "bos-cbs-plugin"), "", false);
                this.setSlaveDBListLoadFactorCheckResult(collection, result);
            }
        }

        private void setSlaveDBListLoadFactorCheckResult(DynamicObjectCollection collection, SlaveDBCheckResult result) {
            String event = ResManager.loadKDString("从库负载因子配置", "ReadWriteSplitCheckToolPlugin_3", "bos-cbs-plugin");
            List<SlaveDBCheckResult.DatabaseInfo> slaveList = result.getSlaveInfoList();
            // With a single slave, a load factor of 0 or less makes it unusable, so the status row
            // is skipped and slave-first is cleared.
            if (slaveList.size() == 1) {
                if (slaveList.get(0).getLoadFactor() > 0) {
                    this.newCheckEvent(collection, event, ResManager.loadKDString("配置正确。", "ReadWriteSplitCheckToolPlugin_18", "bos-cbs-plugin"), "", false);
                    this.setSlaveDBStatusCheckResult(collection, result);
                } else {
                    this.newCheckEvent(collection, event, ResManager.loadKDString("配置错误。", "ReadWriteSplitCheckToolPlugin_19", "bos-cbs-plugin"), ResManager.loadKDString("负载因子小于等于0时从库不可用", "ReadWriteSplitCheckToolPlugin_33", "bos-cbs-plugin"), true);
                    result.setSlaveFirst(false);
                }
            } else {
                // Counts slaves with a positive load factor, which are the ones that can take
                // reads.
                int correctCount = 0;
                for (SlaveDBCheckResult.DatabaseInfo info : slaveList) {
                    if (info.getLoadFactor() > 0) {
                        correctCount++;
                    }
                }

                if (correctCount == slaveList.size()) {
                    this.newCheckEvent(collection, event, ResManager.loadKDString("配置正确。", "ReadWriteSplitCheckToolPlugin_18", "bos-cbs-plugin"), "", false);
                    this.setSlaveDBStatusCheckResult(collection, result);
                } else if (correctCount > 0) {
                    this.newCheckEvent(collection, event, ResManager.loadKDString("配置错误。", "ReadWriteSplitCheckToolPlugin_19", "bos-cbs-plugin"), ResManager.loadKDString("负载因子小于等于0的从库不会被使用", "ReadWriteSplitCheckToolPlugin_34", "bos-cbs-plugin"), true);
                    this.setSlaveDBStatusCheckResult(collection, result);
                } else {
                    this.newCheckEvent(collection, event, ResManager.loadKDString("配置错误。", "ReadWriteSplitCheckToolPlugin_19", "bos-cbs-plugin"), ResManager.loadKDString("分库【%1$s】所有从库的负载因子全部配置为小于等于0，没有可以使用的从库", "ReadWriteSplitCheckToolPlugin_35", "bos-cbs-plugin", routeKey), true);
                    result.setSlaveFirst(false);
                }
            }
        }

        /**
         * Only reached when at least one slave has a positive load factor; an unavailable sync
         * state clears slave-first.
         */
        private void setSlaveDBStatusCheckResult(DynamicObjectCollection collection, SlaveDBCheckResult result) {
            String event = ResManager.loadKDString("从库数据同步状态", "ReadWriteSplitCheckToolPlugin_4", "bos-cbs-plugin");
            if (result.isSlaveDBAvailable()) {
                this.newCheckEvent(collection, event,
                        ResManager.loadKDString("状态正常", "ReadWriteSplitCheckToolPlugin_39", "bos-cbs-plugin"),
                        ResManager.loadKDString("从库数据同步状态指标正常，从库可用", "ReadWriteSplitCheckToolPlugin_20", "bos-cbs-plugin"), false);
            } else {
                this.newCheckEvent(collection, event,
                        ResManager.loadKDString("状态异常", "ReadWriteSplitCheckToolPlugin_40", "bos-cbs-plugin"),
                        ResManager.loadKDString("从库数据同步状态指标异常，从库不可用", "ReadWriteSplitCheckToolPlugin_21", "bos-cbs-plugin"), true);
                result.setSlaveFirst(false);
            }
        }

        private void setKeyConfigCheckResult(DynamicObjectCollection collection, SlaveDBCheckResult result) {
            if (this.scenes == null) {
                return;
            }

            // Custom falls to the default branch, so the event text always names the key being
            // checked.
            String eventName = "";
            switch (this.scenes) {
                case billlist: {
                    eventName = ResManager.loadKDString("单据【%1$s】是否配置从库优先", "ReadWriteSplitCheckToolPlugin_5", "bos-cbs-plugin", this.billno);
                    break;
                }
                case report: {
                    eventName = ResManager.loadKDString("报表【%1$s】是否配置从库优先", "ReadWriteSplitCheckToolPlugin_6", "bos-cbs-plugin", this.billno);
                    break;
                }
                default: {
                    eventName = ResManager.loadKDString("自定义Key【%1$s】是否配置从库优先", "ReadWriteSplitCheckToolPlugin_7", "bos-cbs-plugin", this.billno);
                    break;
                }
            }

            String checkResult = ResManager.loadKDString("未配置", "ReadWriteSplitCheckToolPlugin_23", "bos-cbs-plugin");
            boolean configInSlaveFirst = false;
            String comment = "";
            // The first configured source decides: explicit config, then scene config, then parameter white list.
            if (result.getConfigInSlaveFirst() != null) {
                if (result.getConfigInSlaveFirst()) {
                    configInSlaveFirst = true;
                    comment = ResManager.loadKDString("读写分离配置中已配置从库优先", "ReadWriteSplitCheckToolPlugin_41", "bos-cbs-plugin");
                }
            } else if (result.getScenesSlaveFirst() != null) {
                if (result.getScenesSlaveFirst()) {
                    configInSlaveFirst = true;
                    comment = ResManager.loadKDString("读写分离场景配置中已配置从库优先", "ReadWriteSplitCheckToolPlugin_42", "bos-cbs-plugin");
                }
            } else if (result.getWhiteListHasSlaveFirst() != null) {
                if (result.getWhiteListHasSlaveFirst()) {
                    configInSlaveFirst = true;
                    comment = ResManager.loadKDString("参数白名单中已配置从库优先", "ReadWriteSplitCheckToolPlugin_43", "bos-cbs-plugin");
                }
            }

            if (configInSlaveFirst) {
                checkResult = ResManager.loadKDString("已配置", "ReadWriteSplitCheckToolPlugin_22", "bos-cbs-plugin");
            }

            this.newCheckEvent(collection, eventName, checkResult, comment, !configInSlaveFirst);
            // Slave-first survives only if both this key is configured and no earlier check
            // cleared it.
            result.setSlaveFirst(configInSlaveFirst && result.isSlaveFirst());
        }

        private void setCheckConclusion(DynamicObjectCollection collection, SlaveDBCheckResult result) {
            String event = ResManager.loadKDString("检测结论", "ReadWriteSplitCheckToolPlugin_24", "bos-cbs-plugin");
            String checkResult = "";
            // The conclusion is master first whenever any check above cleared the flag or the key
            // lacks slave-first configuration, and it is highlighted in that case.
            if (result.isSlaveFirst()) {
                checkResult = ResManager.loadKDString("优先从库", "ReadWriteSplitCheckToolPlugin_28", "bos-cbs-plugin");
            } else {
                checkResult = ResManager.loadKDString("优先主库", "ReadWriteSplitCheckToolPlugin_27", "bos-cbs-plugin");
            }
            this.newCheckEvent(collection, event, checkResult, "", !result.isSlaveFirst());
        }

        /**
         * result_code is "1" for rows to highlight, which are failed checks or a master-first
         * conclusion, and "0" otherwise.
         */
        private void newCheckEvent(DynamicObjectCollection collection, String event, String result, String comment, boolean highlight) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rw_split_check_event");
            dynamicObject.set("event", event);
            dynamicObject.set("result", result);
            dynamicObject.set("comment", comment);
            dynamicObject.set("result_code", highlight ? "1" : "0");
            collection.add(dynamicObject);
        }
    }
}
