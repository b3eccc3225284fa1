// Stand-in of the host platform's class kd.bos.basedataref.BaseDataCheckRefrence: finds the records
// of other entities that reference given records, through every entity's basedata fields.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Metadata;

public class BaseDataCheckRefrence {
    private final Set<String> ignoreRefEntityIds = new HashSet<>();
    private final Set<String> checkRefEntityIds = new HashSet<>();

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    public Set<String> getCheckRefEntityIds() {
        return checkRefEntityIds;
    }

    /** The first reference of each referenced record, by its primary key. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (FormMeta meta : Metadata.all()) {
            if (!meta.hasTable() || ignoreRefEntityIds.contains(meta.id)
                    || (!checkRefEntityIds.isEmpty() && !checkRefEntityIds.contains(meta.id))) {
                continue;
            }
            List<DynamicObjectType> tables = new ArrayList<>();
            tables.add(meta.entityType);
            for (IDataEntityProperty p : meta.entityType.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                    tables.add(((EntryProp) p).getItemType());
                }
            }
            for (DynamicObjectType table : tables) {
                for (IDataEntityProperty p : table.getProperties()) {
                    if (p instanceof BasedataProp && type.getName().equals(((BasedataProp) p).getBaseEntityId())) {
                        for (Object id : ids) {
                            boolean used = DB.query(DBRoute.basedata, "SELECT 1 FROM " + table.getAlias() + " WHERE "
                                    + p.getAlias() + " = ?", new Object[]{id}, rs -> rs.next());
                            if (used && !result.containsKey(id)) {
                                result.put(id, new BaseDataCheckRefrenceResult(new RefenceKey(meta.id, table.getAlias(), p.getAlias())));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
