// Stand-in of the host platform's class kd.bos.entity.EntityTypeUtil: the filter columns an entity's
// fields offer (field name, caption, type and comparisons).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;

public final class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    private EntityTypeUtil() {
    }

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    /** A filter column a field of the head (not the primary key, not an entry). */
    public List<Map<String, Object>> getFilterColumns(IDataEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p instanceof PKFieldProp) {
                continue;
            }
            Map<String, Object> column = new HashMap<>();
            boolean ref = p instanceof BasedataProp;
            column.put("fieldName", ref ? p.getName() + "." + ((BasedataProp) p).getNumberProp() : p.getName());
            column.put("fieldCaption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
            column.put("type", ref ? "basedata" : p.getPropertyType() == Date.class ? "date" : "text");
            column.put("compareTypes", FilterMetadata.get().getCompareTypes());
            columns.add(column);
        }
        return columns;
    }
}
