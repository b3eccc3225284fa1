// Stand-in of the host platform's class kd.bos.dataentity.entity.DynamicObject: a map-backed data
// entity typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.standin.Database;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final java.util.Set<String> changed = new java.util.LinkedHashSet<>();

    /** An empty entity of no type. */
    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                values.put(p.getName(), new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this));
            } else {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Marks the entity as matching its row: the properties set so far count as written. */
    public void setFromDatabase(boolean fromDatabase) {
        changed.clear();
    }

    /** The properties set since the entity was created or read, in the order they were set. */
    public java.util.Set<String> getChangedProperties() {
        return changed;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return p;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** A property's value; "ref.prop" reads a property of the referenced entity. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object ref = get(name.substring(0, dot));
            return ref == null ? null : ((DynamicObject) ref).get(name.substring(dot + 1));
        }
        return values.get(property(name).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = property(name);
        if (p instanceof DynamicSimpleProperty) {
            value = ((DynamicSimpleProperty) p).convert(value);
        }
        if (value instanceof DynamicObject) {
            ((DynamicObject) value).setParent(this);
        }
        values.put(p.getName(), value);
        changed.add(p.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public void setPkValue(Object value) {
        set(type.getPrimaryKey().getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        return Database.isTrue(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || v.toString().isEmpty() ? 0 : (v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString()));
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : (v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
