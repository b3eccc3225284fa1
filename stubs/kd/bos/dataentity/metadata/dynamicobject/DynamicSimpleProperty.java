// Stand-in of the host platform's class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty:
// a plain value, converted to the property's type when it is set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.standin.Database;

public class DynamicSimpleProperty extends DynamicProperty {
    private Object defaultValue;
    private boolean _isPrimaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    public boolean isPrimaryKey() {
        return _isPrimaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this._isPrimaryKey = primaryKey;
    }

    @Override
    public Object getDefaultValue() {
        return convert(defaultValue);
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Converts a value to this property's type the way an edit control would. */
    public Object convert(Object value) {
        Class<?> type = getPropertyType();
        if (value == null) {
            // a cleared decimal reads 0
            return type == Boolean.class ? Boolean.FALSE : (type == String.class ? "" : (type == BigDecimal.class ? BigDecimal.ZERO : null));
        }
        if (type.isInstance(value) && !(type == Date.class && value instanceof Timestamp)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == String.class) {
            return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
        }
        if (type == Boolean.class) {
            return Database.isTrue(text);
        }
        if (text.isEmpty()) {
            return null;
        }
        if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValue();
        }
        if (type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        return value;
    }
}
