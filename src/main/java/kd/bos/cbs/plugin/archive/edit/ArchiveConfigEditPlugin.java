/*
 * Backs the archive configuration edit form. Choosing a bill in billset copies its number and
 * name, can rebuild the base-data entry rows from the bill's properties, and resets the
 * filter-type choices. The archive library field (group) is shown and required only for the
 * ARCHIVE moving type. Conditions are edited in a modal form that returns JSON keyed by filter
 * type: the raw JSON is kept in condition and a readable QFilter text in conditiondesc. Row clicks
 * store the row index in the page cache for the timeattr chooser. beforeDoOperation guards delete,
 * disable, enable, save and entry edits, and afterDoOperation writes an operation log for save,
 * enable and disable.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.service.elasticsearch.LogEntityQFilterUtil;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.ConditionParseUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveInfo;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.impl.BaseData;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 归档配置
 */
public class ArchiveConfigEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ArchiveConstant, RowClickEventListener {
    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks, the conditiondesc and timeattr clicks, F7 hooks on group and bd, and row
        // clicks on entryentity are all routed back to this plugin; entryRowClick must fire before
        // a timeattr click can act on a row.
        this.addItemClickListeners("tbmain");
        this.addClickListeners("conditiondesc");
        this.addClickListeners("timeattr");
        BasedataEdit groupEdit = this.getControl("group");
        groupEdit.addBeforeF7SelectListener(this);
        BasedataEdit bd = this.getControl("bd");
        bd.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New records start with base-data sync on and moving type "0"; no bill is selected yet,
        // so no entry rows are built here.
        getModel().setValue("syncbasedata", true);
        getModel().setValue("movingtype", "0");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // View state such as visibility, required marks and combo items is not saved with the
        // record, so it is rebuilt here each time a record is bound.
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 根据移动类型控制归档库的可见性和必填
        String movingType = (String) model.getValue("movingtype");
        if (StringUtils.isNotEmpty(movingType)) {
            BasedataEdit basedataEdit = this.getControl("group");
            if (ArchiveConfigMovingTypeEnum.ARCHIVE.getKey().equals(movingType)) {
                view.setVisible(true, "group");
                basedataEdit.setMustInput(true);
            } else {
                view.setVisible(false, "group");
                basedataEdit.setMustInput(false);
            }
        }

        // 已选择单据时，设置过滤方式并回显条件描述
        String number = (String) model.getValue("number");
        if (StringUtils.isNotEmpty(number)) {
            // setFilterType may overwrite filtertype with es or bill for log entities, so it runs
            // before filtertype is read below.
            setFilterType(number);

            DynamicObject dataEntity = this.getModel().getDataEntity();
            String filterType = dataEntity.getString("filtertype");
            String condition = dataEntity.getString("condition");
            JSONObject jsonObject = JSONObject.parseObject(condition);
            // Only bill conditions are translated back into QFilter text; for custom and es the
            // stored conditiondesc is shown as it is. The condition JSON holds the condition
            // string under the filter-type key, so a bill condition is read from the "bill"
            // property.
            if (filterType.equalsIgnoreCase("bill") && null != jsonObject) {
                QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
                getModel().setValue("conditiondesc", qFilter.toString());
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        // conditiondesc opens the condition dialog and timeattr opens the field chooser; both
        // return through closedCallBack with their own action ids.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IFormView view = this.getView();
        if ("conditiondesc".equals(key)) {
            Map<String, String> entityInfoInMap = this.getSelectedEntityInfoInMap();
            if (entityInfoInMap.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请先选择归档实体。", "ArchiveConfigEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                return;
            }
            String filterType = (String) this.getModel().getValue("filtertype");
            if (StringUtils.isEmpty(filterType)) {
                view.showTipNotification(ResManager.loadKDString("请先选择条件类型。", "ArchiveConfigEditPlugin_13", "bos-cbs-plugin", new Object[0]));
                return;
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_archi_condition");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog receives the selected bill's number and name, plus the stored condition
            // JSON and the filter type, so it can prefill the current condition.
            fsp.getCustomParams().put("conditionParams", entityInfoInMap);
            //传入已有的条件
            fsp.getCustomParams().put("condition", this.getModel().getValue("condition"));
            fsp.getCustomParams().put("filtertype", this.getModel().getValue("filtertype"));
            fsp.setCloseCallBack(new CloseCallBack(this, "CONDITION_FORM_CALL_BACK"));

            // Custom conditions use a smaller fixed-size dialog of 460 by 310 instead of the
            // default size.
            if ("custom".equals(this.getModel().getValue("filtertype"))) {
                //调整弹窗的样式
                configCssStyle(fsp);
            }
            view.showForm(fsp);

        } else if ("timeattr".equals(key)) {
            // rowIndex is written by entryRowClick; if no row has been clicked yet, the click does
            // nothing.
            String rowIndex = this.getPageCache().get("rowIndex");
            if (StringUtils.isEmpty(rowIndex)) {
                return;
            }
            showFieldChooseView(Integer.parseInt(rowIndex));
        }
    }

    /**
     * Sets an inline width and height on the dialog's open style; it has to be called before
     * showForm to take effect.
     */
    private void configCssStyle(FormShowParameter fsp) {
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("460");
        styleCss.setHeight("310");
        fsp.getOpenStyle().setInlineStyleCss(styleCss);
    }

    private Map<String, String> getSelectedEntityInfoInMap() {
        // The returned map has either both number and name or no entries at all; callers treat an
        // empty map as "no bill selected".
        Map<String, String> ret = new HashMap<>(2);
        DynamicObject curBill = (DynamicObject) this.getModel().getValue("billset");
        if (curBill != null) {
            RefEntityType rdType = (RefEntityType) curBill.getDataEntityType();
            ret.put("number", (String) curBill.get(rdType.getNumberProperty()));
            // The name is read through the entity type's name property as a locale string and
            // reduced to the value for the current language.
            ret.put("name", ((ILocaleString) curBill.get(rdType.getNameProperty())).getLocaleValue());
        }
        return ret;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles each watched field by its property name; fields not listed here cause no side
        // effects.
        String property = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if ("billset".equals(property)) {
            DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("billset");
            if (archiveBillSet == null) {
                // Clearing the bill also drops every base-data row, because those rows were
                // derived from the previous bill.
                this.getModel().deleteEntryData("entryentity");
                return;
            }

            String number = archiveBillSet.getString("number");
            // A cascade child bill is refused and billset is reset, so no rule can be saved for
            // such a bill on its own.
            if (ArchiveBillConfigUtils.isCascadeChildBill(number)) {
                view.showMessage(ResManager.loadKDString("单据[%s]是级联配置子单据，级联子单据归档依赖于根单据，不能单独配置归档规则。",
                    "ArchiveConfigEditPlugin_19", "bos-cbs-plugin", new Object[] {number}));
                model.setValue("billset", null);
                return;
            }

            //同步一下相关字段的值
            String name = archiveBillSet.getString("name");
            // number and entitynumber both take the bill number. group, condition and
            // conditiondesc are then cleared because they were chosen for the previous bill.
            model.setValue("number", number);
            model.setValue("entitynumber", number);
            model.setValue("name", name);

            model.setValue("group", null);

            model.setValue("condition", null);
            model.setValue("conditiondesc", null);

            // Rows are rebuilt only when sync is on; with sync off the existing rows, including
            // custom ones, are left untouched.
            boolean isSync = (Boolean) model.getValue("syncbasedata");
            if (isSync) {
                this.buildBDEntry4Select();
            }

            setFilterType(number);

        } else if ("syncbasedata".equals(property)) {
            // Switching sync on without a bill shows a warning and switches it back off. Switching
            // it on with a bill shows advconap and rebuilds the rows, which deletes all existing
            // rows first. Switching it off only hides the panel and keeps the rows.
            boolean syncBd = (boolean) model.getValue("syncbasedata");
            Map<String, String> entityInfoInMap = this.getSelectedEntityInfoInMap();
            if (syncBd) {
                if (entityInfoInMap.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请先选择归档实体。", "ArchiveConfigEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                    model.setValue("syncbasedata", false);
                    return;
                }
                view.setVisible(Boolean.TRUE, "advconap");
                this.buildBDEntry4Select();
            } else {
                view.setVisible(Boolean.FALSE, "advconap");
            }
        } else if ("movingtype".equals(property)) {
            String movingType = (String) model.getValue("movingtype");
            // A bill is required first, because the filter-type choices depend on the bill number.
            DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("billset");
            if (archiveBillSet == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择归档实体。", "ArchiveConfigEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                return;
            }

            String number = archiveBillSet.getString("number");
            setFilterType(number);

            BasedataEdit basedataEdit = this.getControl("group");
            if (ArchiveConfigMovingTypeEnum.ARCHIVE.getKey().equals(movingType)) {
                view.setVisible(true, "group");
                basedataEdit.setMustInput(true);
            } else {
                // Unlike beforeBindData, leaving ARCHIVE also clears group here, so no library
                // stays linked to a non-archive moving type.
                view.setVisible(false, "group");
                basedataEdit.setMustInput(false);
                this.getModel().setValue("group", null);
            }
        } else if ("filtertype".equals(property)) {
            //过滤方式 变更后 清空 条件
            this.getModel().setValue("condition", null);
            // The condition JSON is keyed by filter type, so a condition kept from the old type
            // would not be read under the new one.
            this.getModel().setValue("conditiondesc", null);

        } else if ("bdnumber".equals(property)) {
            //校验选择的基础资料是否是合法的
            //1.不能重复
            DynamicObject billSet = model.getDataEntity().getDynamicObject("billset");
            // The row index comes from the change set of this property change.
            if (Objects.isNull(billSet)) {
                return;
            }
            // Only the first entry of the change set is checked, so the row being validated is the
            // row edited first.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String bdNumber = (String) getModel().getValue("bdnumber", rowIndex);
            if (StringUtils.isEmpty(bdNumber)) {
                return;
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

            // Every row's bdnumber is counted, including the row just edited. For example, rows
            // [A, B, A] give {A=2, B=1}, so editing a row to A finds a count of 2 and clears that
            // row's bd.
            Map<String, Long> numberCountMap = entryEntity.stream().map(entry -> entry.getString("bdnumber")).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            if (numberCountMap.get(bdNumber) > 1) {
                view.showTipNotification(ResManager.loadKDString("基础资料已存在，请重新选择。", "ArchiveConfigEditPlugin_23", "bos-cbs-plugin", new Object[0]));
                getModel().setValue("bd", null, rowIndex);
                return;
            }
            //2.必须与单据在同一应用库下
            IDataEntityType bdNumberDt = ORMConfiguration.innerGetDataEntityType(bdNumber, null);
            String number = billSet.getString("number");
            IDataEntityType numberDt = ORMConfiguration.innerGetDataEntityType(number, null);
            if (!Objects.equals(numberDt.getDBRouteKey(), bdNumberDt.getDBRouteKey())) {
                view.showTipNotification(ResManager.loadKDString("只能选择同一应用库下的基础资料，请重新选择。", "ArchiveConfigEditPlugin_24", "bos-cbs-plugin", new Object[0]));
                getModel().setValue("bd", null, rowIndex);
            }
        } else if ("conditiondesc".equals(property)) {
            //归档条件描述清空后，同步清空归档条件
            String value = (String) model.getValue("conditiondesc");
            // Only clearing is mirrored here; typing non-empty text into conditiondesc leaves
            // condition as it is.
            if (StringUtils.isEmpty(value)) {
                model.setValue("condition", null);
            }
        }
    }

    /**
     * 根据单据判断是否是log实体，以设置filtertype的值
     *
     * @param number 单据编码
     */
    private void setFilterType(String number) {
        // Three cases. A log entity with ES log storage on gets only the es choice, locked and
        // set. A log entity without ES gets only bill, locked and set. Any other bill gets bill
        // and custom, editable, and keeps its current value. The combo items are replaced on every
        // call.
        boolean isESForm = ArchiveService.isLogEntity(number);
        //是否开启ES日志存储
        boolean isESServer = ESConfig.getDcESServer().isEslogEnable();

        ComboEdit comboEdit = this.getControl("filtertype");
        List<ComboItem> comboItems = new ArrayList<>(4);
        if (isESForm && isESServer) {

            ComboItem es = new ComboItem(new LocaleString("ElasticSearch"), "es");
            comboItems.add(es);
            this.getView().setEnable(Boolean.FALSE, "filtertype");

            this.getModel().setValue("filtertype", ArchiveConfigFilterTypeEnum.ELASTICSEARCH.getKey());
        } else if (isESForm) {
            ComboItem bill = new ComboItem(new LocaleString(ResManager.loadKDString("单据", "ArchiveConfigEditPlugin_25", "bos-cbs-plugin", new Object[0])), "bill");
            comboItems.add(bill);
            this.getView().setEnable(Boolean.FALSE, "filtertype");
            this.getModel().setValue("filtertype", ArchiveConfigFilterTypeEnum.BILL.getKey());

        } else {
            ComboItem bill = new ComboItem(new LocaleString(ResManager.loadKDString("单据", "ArchiveConfigEditPlugin_25", "bos-cbs-plugin", new Object[0])), "bill");
            ComboItem custom = new ComboItem(new LocaleString(ResManager.loadKDString("自定义", "ArchiveConfigEditPlugin_26", "bos-cbs-plugin", new Object[0])), "custom");
            comboItems.add(bill);
            comboItems.add(custom);
            this.getView().setEnable(Boolean.TRUE, "filtertype");
        }
        comboEdit.setComboItems(comboItems);
    }


    private void buildBDEntry4Select() {
        // With no bill selected, nothing happens and the existing rows stay as they are.
        Map<String, String> selectedEntityInfoInMap = this.getSelectedEntityInfoInMap();
        if (selectedEntityInfoInMap.isEmpty()) {
            return;
        }
        String entityNumber = selectedEntityInfoInMap.get("number");

        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        // A cascade root bill adds the entity types gathered by collectDataEntityType into the
        // list; any other bill contributes only its own type.
        if (ArchiveBillConfigUtils.isCascadeRootBill(entityNumber)) {
            ArchiveBillConfigUtils.collectDataEntityType(entityNumber, dataEntityTypes);
        } else {
            IDataEntityType dt = ORM.create().getDataEntityType(selectedEntityInfoInMap.get("number"));
            dataEntityTypes.add(dt);
        }

        IDataModel model = this.getModel();
        // Every row is deleted before rebuilding, including rows the user added as custom.
        model.deleteEntryData("entryentity");
        // The set removes duplicate base data found in several entity types or properties; since
        // it is a HashSet, the row order is not fixed.
        Set<String> baseSet = new HashSet<>();
        dataEntityTypes.forEach(dt -> {
            String dbRouteKey = dt.getDBRouteKey();
            DBRoute entityDB = DBRoute.of(dbRouteKey);
            // Base data routed to sys is left out; only base data that shares the entity's own
            // route is collected.
            DBRoute sysDB = DBRoute.of("sys");
            this.collectBaseDataName(dt, baseSet, entityDB, sysDB);
        });

        baseSet.forEach(number -> {
            int rowIndex = model.createNewEntryRow("entryentity");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);

            model.setValue("bd", number, rowIndex);
            model.setValue("bdnumber", number, rowIndex);
            model.setValue("bdname", dataEntityType.getDisplayName(), rowIndex);
            // Generated rows get custom=false and a locked bd cell; deleteentry in
            // beforeDoOperation refuses to delete such rows.
            model.setValue("custom", false, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, "bd");
        });
    }

    /**
     * Walks one entity type's properties and recurses into collection properties, so base data
     * referenced from entry and sub-entry rows is also collected.
     */
    private void collectBaseDataName(IDataEntityType dt, Set<String> baseSet, DBRoute entityDB, DBRoute sysDB) {
        DataEntityPropertyCollection properties = dt.getProperties();
        for (IDataEntityProperty dp : properties) {
            // FlexProp is excluded even though it is a BasedataProp. A base-data reference is kept
            // only when its type's route equals the entity route and is not the sys route.
            if ((dp instanceof BasedataProp) && !(dp instanceof FlexProp)) {
                DBRoute baseDataDB = DBRoute.of(((BasedataProp) dp).getComplexType().getDBRouteKey());
                if (baseDataDB.equals(entityDB) && !baseDataDB.equals(sysDB)) {
                    String baseName = ((BasedataProp) dp).getComplexType().getName();
                    baseSet.add(baseName);
                }

            } else if (dp instanceof ItemClassTypeProp) {
                // For item-class properties, each item-type key whose route key matches the entity
                // route (and is not "sys") is added as a base-data number.
                Map<String, DynamicObjectType> itemTypes = ((ItemClassTypeProp) dp).getItemTypes();
                itemTypes.forEach((key, dynamicObjectType) -> {
                    String itemDBKey = dynamicObjectType.getDBRouteKey();
                    if (entityDB.getRouteKey().equals(itemDBKey) && !"sys".equals(itemDBKey)) {
                        baseSet.add(key);
                    }
                });

            } else if (dp instanceof ICollectionProperty && !(dp instanceof DynamicLocaleProperty)) {
                IDataEntityType itemType = ((ICollectionProperty) dp).getItemType();
                this.collectBaseDataName(itemType, baseSet, entityDB, sysDB);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        String retData = (String) closedCallBackEvent.getReturnData();
        // A null return means the dialog gave no data back, and the form keeps its current values.
        if (retData == null) {
            return;
        }

        switch (actionId) {
            case "CONDITION_FORM_CALL_BACK":
                //支持多种条件的选择
                String filterType = (String) this.getModel().getValue("filtertype");
                // An empty JSON object is ignored, so the previous condition and description stay
                // in place.
                JSONObject jsonObject = JSONObject.parseObject(retData);
                if (jsonObject.isEmpty()) {
                    return;
                }

                //如果自定义类不为空，就设置显示自定义的值
                if (jsonObject.getString("custom") != null) {
                    model.setValue("conditiondesc", "customClass:" + jsonObject.getString("custom"));
                } else {
                    // Otherwise the condition is read under the current filter type's key, for
                    // example the "bill" property when filtertype is bill.
                    String condition = jsonObject.getString(filterType);
                    if (StringUtils.isEmpty(condition)) {
                        this.getView().showTipNotification(ResManager.loadKDString("未设置条件或条件值，请重新配置归档条件。", "ArchiveConfigEditPlugin_4", "bos-cbs-plugin", new Object[0]));
                        model.setValue("condition", null);
                        return;
                    }
                    model.setValue("conditiondesc", ConditionParseUtil.parse2QFilter((String) model.getValue("number"), condition).toString());
                }
                // The whole returned JSON is stored, not only the part for the current filter
                // type.
                model.setValue("condition", retData);

                break;
            case "timeattr":
                // The chosen field name goes into the timeattr column of the row recorded by the
                // last row click.
                String rowIndexStr = this.getPageCache().get("rowIndex");
                if (StringUtils.isEmpty(rowIndexStr)) {
                    return;
                }
                int rowIndex = Integer.parseInt(rowIndexStr);
                model.setValue("timeattr", retData, rowIndex);
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // checkConfigEnd returning false means a scheduled task is still running this config, so
        // delete or disable is cancelled. The primary key is cast to Long.
        if ("disable".equals(operateKey) || "delete".equals(operateKey)) {
            Long id = (Long) model.getDataEntity().getPkValue();
            if (!ArchiveManager.get().checkConfigEnd(id)) {
                view.showTipNotification(ResManager.loadKDString("调度任务正在运行该配置，不允许操作。", "ArchiveConfigEditPlugin_5", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
            }
            return;
        }

        if ("enable".equals(operateKey)) {
            // Enabling needs both a saved record in bos_cbs_archi_config and a linked archive
            // library.
            if (!ORM.create().exists("bos_cbs_archi_config", model.getDataEntity().getPkValue())) {
                view.showTipNotification(ResManager.loadKDString("请先保存配置。", "ArchiveConfigEditPlugin_6", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
            } else if (Objects.isNull(model.getValue("group"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先关联归档库，再启用归档规则。", "ArchiveConfigEditPlugin_27", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
            }
            return;
        }

        //保存
        if ("save".equals(operateKey)) {
            DynamicObject archiveBillSet = this.getModel().getDataEntity().getDynamicObject("billset");
            // An empty billset is left to the form's required-field rules. For the ARCHIVE moving
            // type, group is dereferenced here without a null check.
            if (archiveBillSet == null) {
                return;
            }
            String number = archiveBillSet.getString("number");
            String movingType = (String) this.getModel().getValue("movingtype");
            // Save checks run only for the ARCHIVE moving type; other moving types pass without
            // these checks.
            if (ArchiveConfigMovingTypeEnum.ARCHIVE.getKey().equals(movingType)) {
                DynamicObject group = this.getModel().getDataEntity().getDynamicObject("group");
                String archiveRoute = group.getString("database");
                // The group's database field names a logic route, and getRealArchiveKey gives the
                // real archive key that is compared below.
                LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRoute);

                //判断归档库的类型
                //如果是es类型，就去判断有没有开启对应的日志存储
                String databaseType = (String) group.get("database_type");
                if (ArchiveRouteType.ES.getKey().equals(databaseType)) {
                    // An ES library can be used only when ES log storage is on and its real key is
                    // one of the ES server keys.
                    ESConfig dcESConfig = ESConfig.getDcESServer();
                    if (!dcESConfig.isEslogEnable()) {
                        view.showTipNotification(ResManager.loadKDString("该账套未开启ES日志存储，请在MC中配置日志ES存储。", "ArchiveConfigEditPlugin_14", "bos-cbs-plugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }

                    //若该账套下存在该归档库，就校验通过
                    boolean isFind = false;
                    for (String archive : dcESConfig.getEsServerUriMap().keySet()) {
                        // The account's own entry in the ES server map is skipped, so a real key
                        // equal to the account number never matches.
                        if (dcESConfig.getAccountNumber().equals(archive)) {
                            continue;
                        }
                        if (archive.equals(logicArchiveRoute.getRealArchiveKey())) {
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind) {
                        view.showTipNotification(ResManager.loadKDString("归档库不匹配，请选择本账套下的的ES归档库。", "ArchiveConfigEditPlugin_15", "bos-cbs-plugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }

                } else {
                    // cur_database is accepted without further checks; any other library must be
                    // one of the archive entries configured for the bill's own DB route.
                    if (!logicArchiveRoute.getRealArchiveKey().equals("cur_database")) {
                        //判断选择的归档库是否和该表单所在的数据库相匹配
                        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(number, null);
                        String routeKey = dt.getDBRouteKey();
                        RouteInfo routeInfo = MCArchive.get(routeKey);
                        List<ArchiveInfo> archiveInfo = routeInfo.getArchiveInfo();
                        //判断是否匹配
                        boolean isFind = false;
                        for (ArchiveInfo archive : archiveInfo) {
                            // The entry whose key equals the bill's route key is skipped, so
                            // choosing the source database itself fails this check.
                            if (routeKey.equals(archive.getKey())) {
                                continue;
                            }
                            if (archive.getKey().equals(logicArchiveRoute.getRealArchiveKey())) {
                                isFind = true;
                                break;
                            }
                        }
                        if (!isFind) {
                            view.showTipNotification(ResManager.loadKDString("归档库不匹配，请选择改表单所属应用归档库。", "ArchiveConfigEditPlugin_17", "bos-cbs-plugin", new Object[0]));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
                //如果是归档库的类型是ES或者单据属于日志实体，进行条件校验
                if (ArchiveRouteType.ES.getKey().equals(databaseType) || ArchiveService.isLogEntity(number)) {
                    String condition = (String) this.getModel().getValue("condition");
                    String filterType = (String) this.getModel().getValue("filtertype");
                    JSONObject jsonObject = JSONObject.parseObject(condition);
                    if (jsonObject == null) {
                        view.showTipNotification(ResManager.loadKDString("未设置条件或条件值，请重新配置归档条件。", "ArchiveConfigEditPlugin_4", "bos-cbs-plugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
                    if (!LogEntityQFilterUtil.verify(qFilter)) {
                        view.showTipNotification(ResManager.loadKDString("日志表单归档规则校验失败，需根据操作时间按区间归档，如opdate<=截止时间或开始时间<opdate<截止时间等。" , "ArchiveConfigEditPlugin_18", "bos-cbs-plugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                }
            }

        } else if ("newentry".equalsIgnoreCase(operateKey)) {
            // New entry rows can be added only once a bill is selected.
            DynamicObject billSet = this.getModel().getDataEntity().getDynamicObject("billset");
            if (Objects.isNull(billSet)) {
                view.showTipNotification(ResManager.loadKDString("请先选择归档实体。", "ArchiveConfigEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);

            }

        } else if ("deleteentry".equalsIgnoreCase(operateKey)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // If any selected row has custom=false, the whole deletion is cancelled, including the
            // custom rows selected with it.
            int[] selectedRowIndex = entryGrid.getSelectRows();
            for (int rowIndex : selectedRowIndex) {
                DynamicObject delObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                if (!delObj.getBoolean("custom")) {
                    //提示并取消删除
                    view.showTipNotification(ResManager.loadKDString("非自定义的基础资料不能删除。", "ArchiveConfigEditPlugin_20", "bos-cbs-plugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The model is marked unchanged before closing, so leaving the form is not held up by the
        // unsaved-changes check.
        this.getModel().setDataChanged(false);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        // Only group is filtered here; for bd, and any other property, this method adds no filter.
        String name = property.getName();

        //如果是归档库，需要根据单据过滤
        if ("group".equals(name)) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("billset");
            if (archiveBillSet == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择归档实体。", "ArchiveConfigEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            //获取单据所对应的归档库
            String number = archiveBillSet.getString("number");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

            //是否为日志表单
            boolean isESForm= ArchiveService.isLogEntity(number);
            //是否开启ES日志存储
            boolean isESServer = ESConfig.getDcESServer().isEslogEnable();

            if (isESForm && isESServer) {
                listFilterParameter.getQFilters().add(new QFilter("database_type", "=", ArchiveRouteType.ES.getKey()));
            } else {
                // For other bills, the list keeps libraries whose database is one of the archive
                // keys for the bill's route, excluding the route itself, plus cur_database. This
                // matches the non-ES save check.
                IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(number, null);
                String routeKey = dt.getDBRouteKey();
                RouteInfo routeInfo = MCArchive.get(routeKey);
                List<ArchiveInfo> archiveInfo = routeInfo.getArchiveInfo();
                List<String> params = new ArrayList<>(16);
                for (ArchiveInfo archive : archiveInfo) {
                    if (routeKey.equals(archive.getKey())) {
                        continue;
                    }
                    params.add(archive.getKey());
                }
                params.add("cur_database");
                listFilterParameter.getQFilters().add(new QFilter("database", "in", params));
            }

        }
    }

    @Override

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Only save, enable and disable are logged; every other operation returns here.
        if (!Arrays.asList("save", "enable", "disable").contains(operateKey)) {
            return;
        }
        IDataModel model = getModel();
        String number = (String) model.getValue("number");
        //如果关联了归档方案，就记录归档方案名字，否则记录NoPlan
        DynamicObject group = (DynamicObject) model.getValue("group");
        // The log records the linked archive plan's name, or NoPlan when no library is linked.
        String archivePlan = group != null ? group.get("name").toString() : "NoPlan";

        //记录当前配置的选择的归档条件
        String condition = (String) model.getValue("condition");
        String filterType = (String) model.getValue("filtertype");
        // If condition is null, parseObject returns null and no condition value is read.
        JSONObject jsonObject = JSONObject.parseObject(condition);
        String conditionValue = jsonObject != null ? jsonObject.getString(filterType) : null;

        String value;
        // With no bill selected or no condition value, the config number is logged in place of the
        // condition.
        if (model.getValue("billset") != null && conditionValue != null) {
            //如果过滤条件是自定义，那记录自定义类
            if ("custom".equals(filterType)) {
                // A custom filter type stores the class under the "custom" key, so conditionValue
                // is the class text and is logged with the same "customClass:" prefix used in
                // closedCallBack.
                value = "customClass:" + conditionValue;
            } else {
                value = ConditionParseUtil.parse2QFilter((String) model.getValue("number"), conditionValue).toString();
            }

        } else {
            value = (String) model.getValue("number");
        }

        // The description has three lines: plan, config number and condition text.
        String opDesc = "ArchivePlan:" + archivePlan + "\nArchiveConfigNumber:" + number
            + "\nArchiveCondition:" + value;

        // The form's entity type name and localized display name identify the form in the
        // operation log.
        ArchiveOperateLog.insertOperateLog(args, getModel().getDataEntityType().getName(), getModel().getDataEntityType().getDisplayName().getLocaleValue(), opDesc, getView(), false);
    }

    /**
     * Remembers the clicked row so the timeattr click knows which row to act on.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        this.getPageCache().put("rowIndex", String.valueOf(row));
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double click is handled the same way as a single click, so it also updates the
        // remembered row.
        this.entryRowClick(evt);
    }

    private void showFieldChooseView(int row) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The chooser needs the row's base data to know which entity's fields to list, so a row
        // with an empty bd is refused.
        BaseData billInfo = this.getEntryRowBD(model, row);
        if (Objects.isNull(billInfo)) {
            view.showTipNotification(ResManager.loadKDString("请先选择基础资料。", "ArchiveConfigEditPlugin_21", "bos-cbs-plugin", new Object[0]));
            return;
        }

        DynamicObject rowEntry = model.getEntryRowEntity("entryentity", row);
        String modifyTimeField = rowEntry.getString("timeattr");

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_cbs_archi_fields");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The chooser opens in single-select, date-only mode and preselects the row's current
        // timeattr; its result returns through the "timeattr" callback.
        fsp.getCustomParams().put("ismulti", Boolean.FALSE.toString());
        fsp.getCustomParams().put("entitynumber", billInfo.getNumber());
        fsp.getCustomParams().put("fields", modifyTimeField);
        fsp.getCustomParams().put("is_only_date", Boolean.TRUE.toString());
        fsp.setCaption(ResManager.loadKDString("时间属性", "ArchiveConfigEditPlugin_22", "bos-cbs-plugin", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, "timeattr"));
        this.getView().showForm(fsp);
    }

    public BaseData getEntryRowBD(IDataModel model, int rowIndex) {
        DynamicObject rowEntry = model.getEntryRowEntity("entryentity", rowIndex);
        // The BaseData carries the bd value's primary key plus its number and locale name, read
        // through that entity type's number and name properties; the method returns null when the
        // row's bd is empty.
        DynamicObject baseData = rowEntry.getDynamicObject("bd");
        if (Objects.nonNull(baseData)) {
            BasedataEntityType rdType = (BasedataEntityType) baseData.getDataEntityType();
            Object id = baseData.getPkValue();
            String number = baseData.getString(rdType.getNumberProperty());
            String name = baseData.getLocaleString(rdType.getNameProperty()).getLocaleValue();
            return new BaseData(id, number, name);
        }
        return null;
    }
}
