// Stand-in of the host platform's class kd.bos.mvc.base.BaseView: an open form of the stand-in host.
// Opening reads the form's metadata, creates its plug-ins and fires the host's lifecycle on them;
// the view records what it shows for the launcher.
package kd.bos.mvc.base;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.IWaterMarkPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Host;
import kd.bos.standin.Journal;
import kd.bos.standin.Metadata;
import kd.bos.standin.Model;
import kd.bos.standin.Operations;
import kd.bos.standin.PageCache;
import kd.bos.standin.Store;

/**
 * Unlike the platform's view, which sends what it shows to a browser page, this one has no page:
 * its messages, tips, addresses and downloads are kept in its message list and written to the
 * journal, and the refreshes a platform view sends to the page do nothing here.
 */
public class BaseView implements IFormView {
    /** The open forms, the one in front last. */
    private static final LinkedList<BaseView> OPEN = new LinkedList<>();
    private static int pages;

    protected final FormMeta meta;
    protected final FormShowParameter param;
    protected final BaseView parent;
    protected final Model model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;
    private WaterMark waterMark;
    /** The item click of the toolbar item whose operation is about to run. */
    private Runnable pendingItemClick;
    private OperateOption nextOption;

    protected BaseView(FormMeta meta, FormShowParameter param, BaseView parent, List<String> pluginClasses) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.model = new Model(meta.entityType, this);
        if (param.getPageId() == null) {
            param.setPageId(meta.id + "-" + (++pages));
        }
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        if (param.getAppId() == null) {
            param.setAppId(meta.app);
        }
        if (param.getCaption() == null) {
            param.setCaption(meta.name);
        }
        for (String className : pluginClasses) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
    }

    /** Opens a form as the platform does; returns null when a plug-in cancels the opening. */
    public static BaseView open(FormShowParameter param, BaseView parent) {
        Host.start();
        // custom parameters reach the form as the host's JSON carries them: a map as a JSONObject,
        // rows as a JSONArray; a long id stays a Long
        param.getCustomParams().replaceAll((k, v) -> v instanceof Long ? v : JSON.parse(JSON.toJSONString(jsonValue(v))));
        BaseView view;
        if (param instanceof ListShowParameter) {
            String entity = ((ListShowParameter) param).getBillFormId();
            // a list form named by its form id alone shows that form's entity
            FormMeta meta = Metadata.get(entity == null ? param.getFormId() : entity);
            view = new ListView(meta, param, parent);
        } else {
            FormMeta meta = Metadata.get(param.getFormId());
            if ("bill".equals(meta.kind)) {
                view = new BillView(meta, param, parent);
            } else if ("report".equals(meta.kind)) {
                view = new ReportView(meta, param, parent);
            } else {
                view = new FormView(meta, param, parent);
            }
        }
        return view.start() ? view : null;
    }

    private static Object jsonValue(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : ((DynamicObject) v).getDynamicObjectType().getProperties()) {
                Object value = ((DynamicObject) v).get(p.getName());
                map.put(p.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : jsonValue(value));
            }
            return map;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(row -> rows.add(jsonValue(row)));
            return rows;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, value) -> map.put(k, jsonValue(value)));
            return map;
        }
        return v;
    }

    /** Opens the list of an entity, with the list plug-ins its metadata names. */
    public static BaseView openList(String entity) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        return open(param, null);
    }

    /** Opens a form of this id on its own: a new record, or the saved record pk in edit status. */
    public static BaseView open(String formId, Object pk) {
        return open(formId, pk, new LinkedHashMap<>());
    }

    /** Opens a form of this id on its own, with custom parameters. */
    public static BaseView open(String formId, Object pk, Map<String, Object> customParams) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        customParams.forEach(param::setCustomParam);
        if (pk != null) {
            param.setPkId(pk);
            param.setStatus(OperationStatus.EDIT);
        }
        return open(param, null);
    }

    public static BaseView current() {
        return OPEN.isEmpty() ? null : OPEN.getLast();
    }

    protected boolean start() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        for (IFormPlugin p : plugins) {
            p.registerListener(e);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                Journal.add("not opened " + meta.id + ": " + pre.getCancelMessage());
                messages.add(pre.getCancelMessage());
                return false;
            }
        }
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(meta.entityType);
        for (IFormPlugin p : plugins) {
            if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) p).getEntityType(typeArgs);
            }
        }
        OPEN.add(this);
        Journal.add("opened " + meta.id + " (" + param.getStatus() + ")");
        try {
            loadData();
            if (closed) {
                return false;
            }
            bindData();
        } catch (RuntimeException ex) {
            OPEN.remove(this);
            throw ex;
        }
        return true;
    }

    protected void loadData() {
        EventObject e = new EventObject(this);
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        String archiveKey = param instanceof BillShowParameter ? ((BillShowParameter) param).getArchiveKey() : null;
        if (pk != null && (param.getStatus() != OperationStatus.ADDNEW || archiveKey != null)) {
            // an archived record is always one read from its archive
            if (archiveKey != null) {
                model.loadArchived(pk, ((BillShowParameter) param).getRouteKey(), archiveKey);
            } else {
                model.load(pk);
            }
            for (IFormPlugin p : plugins) {
                p.afterLoadData(e);
            }
        } else {
            BizDataEventArgs created = new BizDataEventArgs();
            for (IFormPlugin p : plugins) {
                p.createNewData(created);
            }
            if (closed) {
                return;
            }
            model.createNewData();
            if (created.getDataEntity() != null) {
                model.setDataEntity(created.getDataEntity());
            }
            for (IFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
        model.setDataChanged(false);
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : plugins) {
            p.afterBindData(e);
        }
        if (!(this instanceof ListView)) {
            refreshLists();
        }
        for (IFormPlugin p : plugins) {
            if (p instanceof IWaterMarkPlugin) {
                LoadWaterMarkInfoEventArgs args = new LoadWaterMarkInfoEventArgs(this);
                ((IWaterMarkPlugin) p).setWaterMarkInfo(args);
                if (args.getWaterMark() != null) {
                    waterMark = args.getWaterMark();
                    Journal.add("watermark text=" + JSONObject.toJSONString(waterMark.getText()) + " fontSize="
                            + waterMark.getFontSize() + " alpha=" + waterMark.getGlobalAlpha() + " preview=" + waterMark.isAddPreviewWatermark());
                }
            }
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Object getReturnData() {
        return returnData;
    }

    public WaterMark getWaterMark() {
        return waterMark;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Whether a control is enabled; controls no plug-in touched are. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.entityType.getName();
    }

    /** The control of this key, or null when the form has none. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if ("_toolbar_".equals(key) && this instanceof ListView) {
            // a list's toolbar answers to both names
            key = "toolbarap";
        }
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            if (c instanceof FieldEdit) {
                ((FieldEdit) c).setMustInput(meta.required.contains(key));
            }
            c.setView(this);
            if (c instanceof BillList) {
                ((BillList) c).setBillFormId(this instanceof ListView ? getEntityId() : meta.source.getString("listEntity"));
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    protected Control newControl(String key) {
        String className = meta.controls.get(key);
        if (className == null && this instanceof ListView && ListView.LIST.equals(key)) {
            className = "BillList";
        }
        if (className != null) {
            for (String pkg : new String[]{"", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.form.control.", "kd.bos.list.", "kd.bos.report."}) {
                try {
                    return (Control) Class.forName(pkg + className).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // try the next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalArgumentException("unknown control class " + className);
        }
        IDataEntityProperty p = fieldOf(key);
        if (p instanceof EntryProp) {
            return new EntryGrid();
        } else if (p instanceof MulComboProp) {
            return new MulComboEdit();
        } else if (p instanceof ComboProp) {
            return new ComboEdit();
        } else if (p instanceof BasedataProp) {
            return new BasedataEdit();
        } else if (p instanceof FieldProp && p.getPropertyType() != Boolean.class && p.getPropertyType() != Date.class) {
            return new TextEdit();
        } else if (p != null) {
            return new FieldEdit();
        }
        return "toolbarap".equals(key) || meta.itemBars.containsValue(key) ? new Toolbar() : null;
    }

    private IDataEntityProperty fieldOf(String key) {
        IDataEntityProperty p = meta.entityType.getProperty(key);
        if (p != null) {
            return p;
        }
        try {
            return model.getProperty(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            Boolean before = enabled.put(key, enable);
            if (!enable.equals(before == null ? Boolean.TRUE : before)) {
                Journal.add("enable " + key + "=" + enable);
            }
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            Boolean before = visible.put(key, show);
            if (!show.equals(before == null ? Boolean.TRUE : before)) {
                Journal.add("visible " + key + "=" + show);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            FieldEdit edit = getControl(key);
            edit.setEnable(null, enable, row);
        }
    }

    private void message(String kind, String message) {
        messages.add(message);
        Journal.add(kind + ": " + message);
    }

    @Override
    public void showMessage(String message) {
        message("message", message);
    }

    /**
     * The message type is ignored here, so every type is recorded alike; the platform uses it to
     * pick the kind of box it shows.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        message("message", message + "\n" + detail);
    }

    @Override
    public void showErrMessage(String message, String title) {
        message("error message", title + " " + message);
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    /**
     * The time is ignored here; the platform keeps the tip on screen for that many milliseconds.
     */
    @Override
    public void showTipNotification(String message, Integer millis) {
        message("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message);
    }

    /**
     * As with the tip, the time is ignored here; the platform shows the notice for that many
     * milliseconds.
     */
    @Override
    public void showSuccessNotification(String message, Integer millis) {
        message("success", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    /**
     * The confirm type is ignored here, and the listener hears nothing until answer is called,
     * where the platform calls it back when the user clicks a button of the shown box.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirm = listener;
        message("confirm", message + " (answer yes or no)");
    }

    /** Answers the confirmation this form shows. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        if (listener == null) {
            throw new IllegalStateException("no confirmation is shown");
        }
        confirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (IFormPlugin p : plugins) {
            if (listener.getClassName() == null || p.getClass().getName().equals(listener.getClassName())) {
                p.confirmCallBack(e);
            }
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        BaseView.open(parameter, this);
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, (ListSelectedRowCollection) null);
    }

    /** Runs an operation with its variables. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        nextOption = option;
        try {
            return invokeOperation(operateKey);
        } finally {
            nextOption = null;
        }
    }

    /** Deletes the focused row of an entry, unless a plug-in's beforeDeleteRow cancels it. */
    public void deleteEntryRow(String entryKey) {
        int row = model.getFocusRow(entryKey);
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(entryKey, new int[]{row});
        for (IFormPlugin p : plugins) {
            p.beforeDeleteRow(e);
        }
        if (!e.isCancel()) {
            model.deleteEntryRow(entryKey, row);
            Journal.add("deleted row " + row + " of " + entryKey);
        }
    }

    /** Runs an operation: beforeDoOperation, the operation, then afterDoOperation. */
    public OperationResult invokeOperation(String operateKey, ListSelectedRowCollection selected) {
        JSONObject def = meta.operation(operateKey);
        String name = def.getString("name") == null ? operateKey : def.getString("name");
        FormOperate operate = "donothing".equals(def.getString("type")) ? new Donothing(operateKey, name, this)
                : new FormOperate(operateKey, def.getString("type"), name, this);
        if (nextOption != null) {
            operate.setOption(nextOption);
        }
        OperationResult result = new OperationResult();
        Runnable itemClick = pendingItemClick;
        pendingItemClick = null;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (IFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (itemClick != null) {
            itemClick.run();
        }
        Operations.run(this, operate, def, selected, result);
        for (String error : result.getErrors()) {
            message("error", error);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result, selected);
        for (IFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        if (result.isSuccess() && !(this instanceof ListView) && ("save".equals(operate.getType()) || "submit".equals(operate.getType()))) {
            // a saved record stays open in edit status
            Object pk = model.getDataEntity().getPkValue();
            if (param instanceof BillShowParameter) {
                ((BillShowParameter) param).setPkId(pk);
            }
            param.setStatus(OperationStatus.EDIT);
            model.setDataChanged(false);
        }
        return result;
    }

    /** The required-field check of a save: every required edit must hold a value. */
    public void checkRequired(OperationResult result) {
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            Control c = controls.get(p.getName());
            boolean required = c instanceof FieldEdit ? ((FieldEdit) c).isMustInput() : meta.required.contains(p.getName());
            Object v = model.getValue(p.getName());
            if (required && (v == null || "".equals(v))) {
                result.addError("请填写“" + p.getDisplayName() + "”。");
            }
        }
    }

    /** Creates a new record in the form, as the new operation does. */
    public void newData() {
        param.setStatus(OperationStatus.ADDNEW);
        if (param instanceof BillShowParameter) {
            ((BillShowParameter) param).setPkId(null);
        }
        loadData();
        bindData();
    }

    /** Clicks a control: its click listeners hear beforeClick and, unless one cancels, click. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException(meta.id + " has no control " + key);
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(e);
        }
        if (meta.toolbar.get(key) != null && !meta.itemBars.containsKey(key)) {
            // a button bound to an operation (metadata "toolbar") runs it
            invokeOperation(meta.toolbar.get(key));
        }
    }

    /**
     * Clicks a toolbar item: the listeners of its toolbar hear beforeItemClick (which may cancel)
     * and it, then its operation runs; an operation that a plug-in cancels in beforeDoOperation is
     * clicked in vain.
     */
    public void clickItem(String itemKey) {
        String opKey = meta.toolbar.get(itemKey);
        Control bar = getControl(meta.itemBars.getOrDefault(itemKey, "toolbarap"));
        if (meta.source.getJSONArray("addedItems") != null && meta.source.getJSONArray("addedItems").contains(itemKey)
                && !((kd.bos.form.container.Container) bar).hasAdded(itemKey)) {
            // an item that only a plug-in adds at run time is there once added
            throw new IllegalArgumentException(meta.id + " has no toolbar item " + itemKey);
        }
        if (bar != null) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, opKey);
            for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
                l.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        Runnable itemClick = () -> {
            if (bar != null) {
                ItemClickEvent e = new ItemClickEvent(bar, itemKey, opKey);
                for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
                    l.itemClick(e);
                }
            }
        };
        if (opKey == null) {
            itemClick.run();
        } else {
            pendingItemClick = itemClick;
            invokeOperation(opKey);
        }
    }

    /** Clicks the hyperlink of a field (of an entry's row, whose grid hears it, or of the head). */
    public void link(String field, int row) {
        Control grid = null;
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(field) != null) {
                grid = getControl(p.getName());
                ((EntryGrid) grid).selectRows(new int[]{row}, row);
            }
        }
        BillList list = meta.controls.containsValue("BillList") ? embeddedList() : null;
        if (grid == null && list != null && list.getBillFormId() != null && getControl(field) == null) {
            // a field of the form's embedded list: the row is selected and the list's listeners hear it
            list.selectRows(row);
            grid = list;
        }
        if (grid == null) {
            grid = getControl(field);
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** Clicks a row of an entry's grid: the row is selected and focused, and the grid's listeners hear it. */
    public void rowClick(String entry, int row) {
        EntryGrid grid = getControl(entry);
        grid.selectRows(new int[]{row}, row);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(e);
        }
    }

    /** Picks a tab page: the form's tab controls show it and their listeners hear it. */
    public void selectTab(String tabKey) {
        for (Map.Entry<String, String> c : meta.controls.entrySet()) {
            if ("Tab".equals(c.getValue()) || c.getValue().endsWith(".Tab")) {
                ((Tab) getControl(c.getKey())).select(tabKey);
            }
        }
    }

    /**
     * Opens the lookup of a basedata field: its listeners may filter or cancel it; the records it
     * offers are listed, and the one of primary key (or number) pk, when given and offered, is picked.
     */
    public List<DynamicObject> f7(String key, Object pk) {
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.getProperty(key));
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Journal.add("lookup of " + key + " cancelled");
            return new ArrayList<>();
        }
        String ref = ((BasedataProp) model.getProperty(key)).getBaseEntityId();
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(e.getFormShowParameter().getListFilterParameter().getQFilters());
        List<DynamicObject> offered = Store.load(ref, filters.toArray(new QFilter[0]), null);
        Journal.add("lookup of " + key + ": " + offered.size() + " records");
        for (DynamicObject o : offered) {
            Journal.add("  " + text(o));
        }
        if (pk != null) {
            for (DynamicObject o : offered) {
                if (String.valueOf(o.getPkValue()).equals(String.valueOf(pk))
                        || (o.containsProperty("number") && String.valueOf(pk).equals(o.getString("number")))) {
                    model.setValue(key, o);
                    return offered;
                }
            }
            throw new IllegalArgumentException("the lookup of " + key + " does not offer " + pk);
        }
        return offered;
    }

    /** Opens a web page: the launcher prints its address. */
    @Override
    public void openUrl(String url) {
        message("url", url);
    }

    /** The list the form holds: the first its metadata declares a BillList, else billlistap. */
    public BillList embeddedList() {
        for (Map.Entry<String, String> c : meta.controls.entrySet()) {
            if ("BillList".equals(c.getValue())) {
                return getControl(c.getKey());
            }
        }
        return getControl(ListView.LIST);
    }

    /** Selects rows of the list the form holds by their index. */
    public void selectRows(int... indexes) {
        embeddedList().selectRows(indexes);
    }

    /** One poll of the form's started progress bars (the launcher's "tick"). */
    public void tick() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.control.ProgressBar) {
                ((kd.bos.form.control.ProgressBar) c).poll();
            }
        }
    }

    /** A click on step n of the form's wizards. */
    public void clickStep(int n) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.container.Wizard) {
                ((kd.bos.form.container.Wizard) c).clickStep(n);
            }
        }
    }

    /** Refreshes the form: a saved record is read again, and the lists it holds load their rows again. */
    public void refresh() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null && param.getStatus() != OperationStatus.ADDNEW) {
            model.load(pk);
        }
        bindData();
    }

    private void refreshLists() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList) {
                ((BillList) c).refreshData();
            }
        }
    }

    /** Downloads a file: the launcher prints its address. */
    @Override
    public void download(String url) {
        message("download", url);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * The new settings are only written to the journal here; the platform applies them to the
     * control on the page.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        Journal.add("control " + key + " " + config);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) {
            p.beforeClosed(before);
        }
        if (before.isCancel() || closed) {
            return;
        }
        closed = true;
        OPEN.remove(this);
        Journal.add("closed " + meta.id + (returnData == null ? "" : ", returned " + returnData));
        if (parent != null && param.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData);
            for (IFormPlugin p : parent.plugins) {
                if (p.getClass().getName().equals(param.getCloseCallBack().getClassName())) {
                    p.closedCallBack(e);
                }
            }
        }
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    /** A form this one opened has closed. */
    protected void childClosed(BaseView child) {
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** What the form shows, a line a field, for the launcher. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("form " + meta.id + " (" + meta.name + ", " + param.getStatus() + ")");
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = model.getEntryEntity(p.getName());
                lines.add("  " + p.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    lines.add("    [" + i + "] " + rowText(rows.get(i)) + lockedCells(p.getName(), i));
                }
            } else {
                lines.add("  " + p.getName() + " = " + text(model.getValue(p.getName())) + state(p.getName()));
            }
        }
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            if (c.getValue() instanceof ComboEdit && ((ComboEdit) c.getValue()).getComboItems() != null) {
                lines.add("  items of " + c.getKey() + ": " + ((ComboEdit) c.getValue()).getComboItems());
            }
        }
        if (waterMark != null) {
            lines.add("  watermark: " + JSONObject.toJSONString(waterMark.getText()) + " " + waterMark.getFontSize()
                    + " alpha " + waterMark.getGlobalAlpha() + " preview " + waterMark.isAddPreviewWatermark());
        }
        return lines;
    }

    private String lockedCells(String entryKey, int row) {
        List<String> locked = new ArrayList<>();
        for (Control c : controls.values()) {
            if (c instanceof FieldEdit && ((FieldEdit) c).isLocked(row)
                    && ((EntryProp) model.getProperty(entryKey)).getItemType().getProperty(c.getKey()) != null) {
                locked.add(c.getKey());
            }
        }
        return locked.isEmpty() ? "" : " (locked: " + String.join(", ", locked) + ")";
    }

    private String state(String key) {
        StringBuilder s = new StringBuilder();
        if (!isEnabled(key)) {
            s.append(" [locked]");
        }
        if (!isVisible(key)) {
            s.append(" [hidden]");
        }
        Control c = controls.get(key);
        if (c instanceof FieldEdit ? ((FieldEdit) c).isMustInput() : meta.required.contains(key)) {
            s.append(" [required]");
        }
        return s.toString();
    }

    public static String rowText(DynamicObject row) {
        StringBuilder s = new StringBuilder();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (!(p instanceof EntryProp) && !"seq".equals(p.getName())) {
                s.append(s.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(text(row.get(p.getName())));
            }
        }
        return s.toString();
    }

    /** A value as the launcher prints it. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String key : new String[]{"number", "name"}) {
                if (o.containsProperty(key) && o.get(key) != null) {
                    return o.getPkValue() + " " + o.get(key);
                }
            }
            return String.valueOf(o.getPkValue());
        }
        return v.toString();
    }

    @Override
    public String toString() {
        return meta.id;
    }
}
