// Part of the stand-in host: the data model of an open form. setValue converts the value to the
// field's type and, outside beginInit/endInit, fires propertyChanged on the form's plug-ins.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.base.BaseView;

public class Model extends BaseModel implements IBillModel {
    private final MainEntityType type;
    private final BaseView view;
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;
    /** The focused row of each entry, which reading an entry field without a row gives. */
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();

    public Model(MainEntityType type, BaseView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    public void load(Object pk) {
        DynamicObject loaded = Store.loadSingle(pk, type.getName());
        if (loaded == null) {
            throw new IllegalArgumentException(type.getName() + " has no record " + pk);
        }
        data = loaded;
        dataChanged = false;
    }

    /** Loads the archived record pk, from the archive that a logical archive route names. */
    public void loadArchived(Object pk, String routeKey, String archiveKey) {
        java.util.List<DynamicObject> found = Store.loadArchived(type.getName(), routeKey, archiveKey,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", pk)}, null);
        if (found.isEmpty()) {
            throw new IllegalArgumentException(type.getName() + " has no archived record " + pk + " in " + archiveKey);
        }
        data = found.get(0);
        dataChanged = false;
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        dataChanged = false;
    }

    /** The entry that holds a field, or null for a field of the head. */
    private EntryProp entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return (EntryProp) p;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + key);
    }

    private DynamicObject owner(String key, int row) {
        EntryProp entry = entryOf(key);
        if (entry != null && row < 0) {
            row = focusRows.getOrDefault(entry.getName(), 0);
        }
        return entry == null ? data : data.getDynamicObjectCollection(entry.getName()).get(Math.max(row, 0));
    }

    /** Focuses a row of an entry, as a row click does. */
    public void focusRow(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    public int getFocusRow(String entryKey) {
        return focusRows.getOrDefault(entryKey, 0);
    }

    /** The record a plug-in handed for a new one (createNewData). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        EntryProp entry = entryOf(key);
        return entry == null ? type.getProperty(key) : entry.getItemType().getProperty(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = getProperty(key);
        if (row < 0 && entryOf(key) != null) {
            row = focusRows.getOrDefault(entryOf(key).getName(), 0);
        }
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Store.loadSingle(value, ((BasedataProp) p).getBaseEntityId());
        } else if (p instanceof MulComboProp) {
            value = ((MulComboProp) p).editValue(value);
        }
        if (p instanceof MulBasedataProp && value != null && !(value instanceof MulBasedataDynamicObjectCollection)) {
            // the primary keys of the picked records: an array, or a text with commas
            MulBasedataDynamicObjectCollection picked = new MulBasedataDynamicObjectCollection();
            for (Object pk : value instanceof Object[] ? (Object[]) value : value.toString().split(",")) {
                picked.addRecord(Store.loadSingle(pk, ((MulBasedataProp) p).getBaseEntityId()));
            }
            value = picked;
        }
        DynamicObject owner = owner(key, row);
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        if (Objects.equals(old, now)) {
            return;
        }
        if (owner == data && ("parent".equals(key) || "number".equals(key)) && meta().source.getBooleanValue("tree")) {
            // a tree basedata's level and long number follow its parent
            DynamicObject parent = data.getDynamicObject("parent");
            data.set("level", parent == null ? 1 : parent.getInt("level") + 1);
            data.set("longnumber", (parent == null ? "" : parent.getString("longnumber") + ".") + data.getString("number"));
        }
        dataChanged = true;
        Journal.add("value " + key + (owner == data ? "" : "[" + Math.max(row, 0) + "]") + "=" + BaseView.text(now));
        if (initDepth == 0) {
            PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(Math.max(row, 0), owner, old, now)});
            for (IFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(e);
            }
        }
        // fields that show a property of this basedata field's record, as the plug-ins (the followers' too) left it
        // (metadata "follows": "field.property")
        for (JSONObject fields : fieldDefinitions()) {
            for (String follower : fields.keySet()) {
                Object def = fields.get(follower);
                String follows = def instanceof JSONObject ? ((JSONObject) def).getString("follows") : null;
                if (follows != null && follows.startsWith(key + ".")) {
                    Object shown = owner.get(key);
                    setValue(follower, shown == null ? null : ((DynamicObject) shown).get(follows.substring(key.length() + 1)), row);
                }
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * In this stub includeEntry is ignored and the same whole record, entry rows included, comes
     * back either way, whereas in the platform the argument chooses whether the entry rows are
     * included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().setParent(data);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return createNewEntryRow(entryKey, getEntryRowCount(entryKey), row);
    }

    /** Adds the given row to the entry at index (a new empty row when row is null). */
    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = row == null ? new DynamicObject(rows.getDynamicObjectType()) : row;
        added.setParent(data);
        rows.add(index, added);
        dataChanged = true;
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        Object grid = view.getControl(entryKey);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).rowDeleted(row);
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /**
     * Empty in this stub, where the model is only held in memory, whereas the platform writes the
     * model's data back to the page cache here.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    /** The user's filter of an entry's grid: the stand-in's grids are not filtered. */
    @Override
    public EntryQueryParam getEntryQueryParam(String entryKey) {
        return new EntryQueryParam();
    }

    @Override
    public void setPKValue(Object pk) {
        data.setPkValue(pk);
    }

    /** Sets a basedata field to the record of that number. */
    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        String ref = ((BasedataProp) getProperty(key)).getBaseEntityId();
        java.util.List<DynamicObject> found = Store.load(ref, new kd.bos.orm.query.QFilter("number", "=", number).toArray(), null);
        setValue(key, found.isEmpty() ? null : found.get(0), row);
    }

    private FormMeta meta() {
        return Metadata.get(type.getName());
    }

    /** The field definitions of the head and of each entry in the form's metadata. */
    private java.util.List<JSONObject> fieldDefinitions() {
        java.util.List<JSONObject> all = new java.util.ArrayList<>();
        JSONObject source = meta().source;
        if (source.getJSONObject("fields") != null) {
            all.add(source.getJSONObject("fields"));
        }
        JSONObject entries = source.getJSONObject("entries");
        for (String entry : entries == null ? java.util.Collections.<String>emptySet() : entries.keySet()) {
            if (entries.getJSONObject(entry).getJSONObject("fields") != null) {
                all.add(entries.getJSONObject(entry).getJSONObject("fields"));
            }
        }
        return all;
    }
}
