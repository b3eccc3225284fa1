// Part of the stand-in host: reads and writes data entities in the stand-in database through
// their metadata (entity to table, field to column), so that what a form saves is what raw SQL reads.
package kd.bos.standin;

import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private Store() {
    }

    public static DynamicObjectType type(String entity) {
        return Metadata.get(entity).entityType;
    }

    /** The column of a property name of the entity; "id" and unknown names stand for themselves. */
    public static String column(DynamicObjectType type, String name) {
        String key = name.trim();
        IDataEntityProperty p = type.getProperty(key);
        int dot = key.indexOf('.');
        if (p == null && dot > 0 && type.getProperty(key.substring(0, dot)) instanceof BasedataProp && !key.endsWith(".id")) {
            // a property of the referenced record, read through a subquery on its table
            BasedataProp ref = (BasedataProp) type.getProperty(key.substring(0, dot));
            DynamicObjectType refType = type(ref.getBaseEntityId());
            return "(SELECT r." + column(refType, key.substring(dot + 1)) + " FROM " + refType.getAlias() + " r WHERE r."
                    + refType.getPrimaryKey().getAlias() + " = " + type.getAlias() + "." + ref.getAlias() + ")";
        }
        if (p == null && key.endsWith(".id")) {
            p = type.getProperty(key.substring(0, key.length() - 3));
        }
        if (p == null || p.getAlias() == null) {
            return key;
        }
        return p.getAlias();
    }

    public static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(f.toSql(n -> column(type, n), params));
                }
            }
        }
        return sql.toString();
    }

    /** The selected properties ("a, b as c") as a DataSet whose fields carry the property names. */
    public static ListDataSet query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType type = type(entity);
        StringBuilder select = new StringBuilder();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+|\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length > 1 ? parts[parts.length - 1] : parts[0];
            select.append(select.length() == 0 ? "" : ", ").append(column(type, parts[0])).append(" AS \"").append(alias).append('"');
        }
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + select + " FROM " + type.getAlias() + where(type, filters, params) + orderBy(type, orderBys)
                + (top > 0 ? " LIMIT " + top : "");
        ListDataSet ds = DB.query(DBRoute.basedata, sql, params.toArray(), ListDataSet::of);
        for (Object[] row : ds.rows()) {
            for (int i = 0; i < row.length; i++) {
                row[i] = fromColumn(type.getProperty(ds.getRowMeta().getField(i).getName()), row[i], false);
            }
        }
        return ds;
    }

    /** The selected properties of the matching records as entities of a plain type of those fields. */
    public static DynamicObjectCollection queryRows(String entity, String selectFields, QFilter[] filters, String orderBys) {
        ListDataSet ds = query(entity, selectFields, filters, orderBys, -1);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String name : ds.getRowMeta().getFieldNames()) {
            rowType.addProperty(new DynamicProperty(name, Object.class));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : ds.rows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(ds.getRowMeta().getField(i).getName(), values[i]);
            }
        }
        return rows;
    }

    private static String orderBy(DynamicObjectType type, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" ORDER BY ");
        String[] parts = orderBys.split(",");
        for (int i = 0; i < parts.length; i++) {
            String[] words = parts[i].trim().split("\\s+");
            sql.append(i == 0 ? "" : ", ").append(column(type, words[0])).append(words.length > 1 ? " " + words[1] : "");
        }
        return sql.toString();
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBys) {
        return load(type(entity), filters, orderBys, null);
    }

    /**
     * The archived records of the entity: its rows (entries alike) in table + suffix of the logical
     * archive route (LogicArchiveRoute), on the entity's own route when that is the current archive.
     */
    public static List<DynamicObject> loadArchived(String entity, String routeKey, String archiveKey, QFilter[] filters, String orderBys) {
        kd.bos.db.archive.LogicArchiveRoute logic = kd.bos.db.archive.LogicArchiveRoute.of(archiveKey);
        DynamicObjectType type = type(entity);
        String route = logic.isCurrentArchive() ? (routeKey != null ? routeKey : type.getDBRouteKey()) : logic.getRealArchiveKey();
        return load(type, filters, orderBys, null, DBRoute.of(route == null ? DBRoute.basedata.getRouteKey() : route), logic.getLogicSuffix());
    }

    private static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBys, Object parentId) {
        return load(type, filters, orderBys, parentId, DBRoute.basedata, "");
    }

    private static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBys, Object parentId, DBRoute route, String suffix) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT * FROM " + type.getAlias() + suffix + where(type, filters, params);
        if (parentId != null) {
            sql += (params.isEmpty() ? " WHERE" : " AND") + " fid = ?";
            params.add(parentId);
        }
        sql += type instanceof EntryType ? " ORDER BY fseq" : orderBy(type, orderBys);
        List<Map<String, Object>> rows = DB.query(route, sql, params.toArray(), rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), v instanceof Clob ? rs.getString(i) : v);
                }
                list.add(row);
            }
            return list;
        });
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectCollection entries = obj.getDynamicObjectCollection(p.getName());
                    for (DynamicObject e : load(((EntryProp) p).getItemType(), null, null, obj.getPkValue(), route, suffix)) {
                        e.setParent(obj);
                        entries.add(e);
                    }
                } else if (!p.isDbIgnore()) {
                    obj.set(p.getName(), fromColumn(p, row.get(p.getAlias().toLowerCase()), true));
                }
            }
            obj.setFromDatabase(true);
            result.add(obj);
        }
        return result;
    }

    /** A column's value as the property holds it; a reference is its record only when loading entities. */
    private static Object fromColumn(IDataEntityProperty p, Object v, boolean loadRefs) {
        if (loadRefs && p instanceof BasedataProp && v != null && Metadata.exists(((BasedataProp) p).getBaseEntityId())) {
            List<DynamicObject> ref = load(((BasedataProp) p).getBaseEntityId(),
                    new QFilter[]{new QFilter("id", "=", v)}, null);
            return ref.isEmpty() ? null : ref.get(0);
        }
        if (p != null && p.getPropertyType() == Boolean.class && v != null) {
            return Database.isTrue(v);
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return v;
    }

    private static Object toColumn(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> list = load(entity, new QFilter[]{new QFilter("id", "=", pk)}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Inserts or updates the entity with its entry rows; a new entity gets its primary key here. */
    public static void save(DynamicObject obj) {
        save(obj, null);
    }

    /** Gives a new entity its primary key, as the platform does before an operation's plug-ins run. */
    public static Object assignPk(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            id = obj.getDynamicObjectType().getPrimaryKey().getPropertyType() == String.class
                    ? Long.toString(DB.genGlobalLongId(), 36) : DB.genGlobalLongId();
            obj.setPkValue(id);
        }
        if (obj.getDynamicObjectType().getProperty("masterid") != null && obj.get("masterid") == null) {
            // a basedata record is its own master until it is given another
            obj.set("masterid", id);
        }
        return id;
    }

    /** Writes the properties set on the entity (since it was read, or all set ones of a new object) to its row. */
    public static int update(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        for (String name : obj.getChangedProperties()) {
            IDataEntityProperty p = type.getProperty(name);
            if (p != type.getPrimaryKey() && !(p instanceof EntryProp) && !p.isDbIgnore()) {
                sql.append(sql.length() == 0 ? "" : ", ").append(p.getAlias()).append(" = ?");
                values.add(toColumn(obj.get(name)));
            }
        }
        if (values.isEmpty()) {
            return 0;
        }
        values.add(obj.getPkValue());
        int n = DB.update(DBRoute.basedata, "UPDATE " + type.getAlias() + " SET " + sql + " WHERE "
                + type.getPrimaryKey().getAlias() + " = ?", values.toArray());
        obj.setFromDatabase(true);
        return n;
    }

    private static void save(DynamicObject obj, Object parentId) {
        DynamicObjectType type = obj.getDynamicObjectType();
        IDataEntityProperty pk = type.getPrimaryKey();
        Object id = assignPk(obj);
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && !p.isDbIgnore() && p != pk) {
                cols.add(p.getAlias());
                values.add(toColumn(obj.get(p.getName())));
            }
        }
        if (parentId != null) {
            cols.add("fid");
            values.add(parentId);
        }
        boolean exists = parentId == null && DB.query(DBRoute.basedata, "SELECT 1 FROM " + type.getAlias() + " WHERE "
                + pk.getAlias() + " = ?", new Object[]{id}, rs -> rs.next());
        StringBuilder sql = new StringBuilder();
        if (exists) {
            for (String c : cols) {
                sql.append(sql.length() == 0 ? "" : ", ").append(c).append(" = ?");
            }
            values.add(id);
            DB.update(DBRoute.basedata, "UPDATE " + type.getAlias() + " SET " + sql + " WHERE " + pk.getAlias() + " = ?", values.toArray());
        } else {
            cols.add(pk.getAlias());
            values.add(id);
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            DB.update(DBRoute.basedata, "INSERT INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + sql + ")", values.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                DB.update(DBRoute.basedata, "DELETE FROM " + ((EntryProp) p).getItemType().getAlias() + " WHERE fid = ?", new Object[]{id});
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    row.set("seq", seq++);
                    save(row, id);
                }
            }
        }
        obj.setFromDatabase(true);
    }

    /**
     * Sets fields of the records that match the filters, in one statement (a compare-and-set when the
     * filters name the expected values); returns the rows changed.
     */
    public static int updateWhere(String entity, Map<String, Object> values, QFilter... filters) {
        DynamicObjectType type = type(entity);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        for (Map.Entry<String, Object> v : values.entrySet()) {
            sql.append(sql.length() == 0 ? "" : ", ").append(column(type, v.getKey())).append(" = ?");
            params.add(toColumn(v.getValue()));
        }
        return DB.update(DBRoute.basedata, "UPDATE " + type.getAlias() + " SET " + sql + where(type, filters, params), params.toArray());
    }

    public static int delete(String entity, Object[] pks) {
        DynamicObjectType type = type(entity);
        int n = 0;
        for (Object id : pks) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                    DB.update(DBRoute.basedata, "DELETE FROM " + ((EntryProp) p).getItemType().getAlias() + " WHERE fid = ?", new Object[]{id});
                }
            }
            n += DB.update(DBRoute.basedata, "DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", new Object[]{id});
        }
        return n;
    }
}
