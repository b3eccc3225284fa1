// Part of the stand-in host: reads the plain metadata files (metadata/<id>.json on the class path,
// and in the folder that the system property standin.metadata names) into entity types and forms,
// and creates each entity's tables in the stand-in database.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static final Map<String, FormMeta> FORMS = new LinkedHashMap<>();

    private Metadata() {
    }

    /** Reads every metadata file that can be listed, so that their tables exist before raw SQL runs. */
    static synchronized void loadAll() {
        try {
            Enumeration<URL> dirs = Metadata.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    loadFolder(new File(url.toURI()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata", e);
        }
        String folder = System.getProperty("standin.metadata");
        if (folder != null && !folder.isEmpty()) {
            loadFolder(new File(folder));
        }
    }

    private static void loadFolder(File dir) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                get(f.getName().substring(0, f.getName().length() - 5));
            }
        }
    }

    /** Every form and entity read so far. */
    public static synchronized java.util.List<FormMeta> all() {
        return new java.util.ArrayList<>(FORMS.values());
    }

    public static synchronized boolean exists(String id) {
        return find(id) != null;
    }

    /** The form or entity of this id; throws when no metadata file describes it. */
    public static synchronized FormMeta get(String id) {
        FormMeta meta = find(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return meta;
    }

    private static FormMeta find(String id) {
        if (id == null) {
            return null;
        }
        FormMeta meta = FORMS.get(id);
        if (meta == null) {
            String text = read(id);
            if (text == null) {
                return null;
            }
            meta = parse(id, JSON.parseObject(text, Feature.OrderedField));
            FORMS.put(id, meta);
            createTables(meta.entityType);
            seedRows(meta);
        }
        return meta;
    }

    private static String read(String id) {
        try {
            String folder = System.getProperty("standin.metadata");
            if (folder != null && !folder.isEmpty()) {
                File f = new File(folder, id + ".json");
                if (f.isFile()) {
                    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                }
            }
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in == null) {
                    return null;
                }
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + id, e);
        }
    }

    private static FormMeta parse(String id, JSONObject json) {
        FormMeta meta = new FormMeta();
        meta.id = id;
        meta.source = json;
        meta.name = json.getString("name") == null ? id : json.getString("name");
        meta.kind = json.getString("kind") == null ? "form" : json.getString("kind");
        meta.app = json.getString("app");
        addStrings(meta.plugins, json, "plugins");
        addStrings(meta.listPlugins, json, "listPlugins");
        putStrings(meta.controls, json.getJSONObject("controls"));
        JSONObject toolbar = json.getJSONObject("toolbar");
        if (toolbar != null) {
            for (String item : toolbar.keySet()) {
                Object def = toolbar.get(item);
                meta.toolbar.put(item, def instanceof JSONObject ? ((JSONObject) def).getString("op") : (String) def);
                if (def instanceof JSONObject && ((JSONObject) def).getString("bar") != null) {
                    meta.itemBars.put(item, ((JSONObject) def).getString("bar"));
                }
            }
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.get(key) instanceof JSONObject ? ops.getJSONObject(key) : new JSONObject();
                if (op.getString("type") == null) {
                    op.put("type", ops.get(key) instanceof String ? ops.getString(key) : key);
                }
                meta.operations.put(key, op);
            }
        }
        MainEntityType type = "basedata".equals(json.getString("entityKind")) ? new BasedataEntityType()
                : ("bill".equals(meta.kind) ? new BillEntityType() : new MainEntityType());
        if (type instanceof BasedataEntityType) {
            ((BasedataEntityType) type).setNumberProperty(json.containsKey("numberProperty") ? json.getString("numberProperty") : "number");
            ((BasedataEntityType) type).setNameProperty(json.containsKey("nameProperty") ? json.getString("nameProperty") : "name");
            ((BasedataEntityType) type).setMasteridType(json.getIntValue("masteridType"));
        } else if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(json.containsKey("billNo") ? json.getString("billNo") : "billno");
        }
        if (json.getString("dbRoute") != null) {
            type.setDBRouteKey(json.getString("dbRoute"));
        }
        type.setName(id);
        type.setDisplayName(new LocaleString(meta.name));
        type.setAlias(json.getString("table"));
        PKFieldProp pk = new PKFieldProp();
        pk.setName(json.getString("pk") == null ? "id" : json.getString("pk"));
        pk.setAlias(json.getString("pkColumn") == null ? "fid" : json.getString("pkColumn"));
        if ("string".equals(json.getString("pkType"))) {
            pk.setPropertyType(String.class);
        }
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        addFields(type, json.getJSONObject("fields"), meta.required);
        addEntries(type, json.getJSONObject("entries"), meta.required);
        meta.entityType = type;
        return meta;
    }

    /** The entries of a type (or the sub-entries of an entry), each with its table, key and seq. */
    private static void addEntries(DynamicObjectType type, JSONObject entries, java.util.Set<String> required) {
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                EntryType entryType = type instanceof EntryType ? new SubEntryType() : new EntryType();
                entryType.setName(key);
                entryType.setAlias(e.getString("table"));
                entryType.setParent(type);
                PKFieldProp entryPk = new PKFieldProp();
                entryPk.setName("id");
                entryPk.setAlias("fentryid");
                entryType.addProperty(entryPk);
                entryType.setPrimaryKey(entryPk);
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                entryType.addProperty(seq);
                addFields(entryType, e.getJSONObject("fields"), required);
                addEntries(entryType, e.getJSONObject("entries"), required);
                EntryProp entry = new EntryProp();
                entry.setName(key);
                entry.setItemType(entryType);
                type.addProperty(entry);
            }
        }
    }

    private static void addStrings(java.util.List<String> list, JSONObject json, String key) {
        if (json.getJSONArray(key) != null) {
            list.addAll(json.getJSONArray(key).toJavaList(String.class));
        }
    }

    private static void putStrings(Map<String, String> map, JSONObject json) {
        if (json != null) {
            for (String key : json.keySet()) {
                map.put(key, json.getString(key));
            }
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, java.util.Set<String> required) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object def = fields.get(key);
            JSONObject f = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String kind = def instanceof String ? (String) def : f.getString("type");
            DynamicProperty p = newProperty(kind == null ? "text" : kind, f);
            p.setName(key);
            p.setAlias(f.containsKey("column") ? f.getString("column") : "f" + key);
            p.setDisplayName(new LocaleString(f.getString("name") == null ? key : f.getString("name")));
            if (p instanceof FieldProp) {
                ((FieldProp) p).setDefaultValue(f.get("default"));
            }
            if (f.getBooleanValue("mustInput")) {
                required.add(key);
            }
            type.addProperty(p);
        }
    }

    private static DynamicProperty newProperty(String kind, JSONObject f) {
        switch (kind) {
            case "text":
                return new TextProp();
            case "mulcombo":
                MulComboProp mulCombo = new MulComboProp();
                addItems(mulCombo, f);
                return mulCombo;
            case "date":
                return new DateProp();
            case "largetext":
                return new LargeTextProp();
            case "multilangtext":
                return new MuliLangTextProp();
            case "combo":
                ComboProp combo = new ComboProp();
                addItems(combo, f);
                return combo;
            case "checkbox":
                return new BooleanProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "datetime":
                return new DateTimeProp();
            case "basedata":
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(f.getString("ref"));
                return ref;
            case "mulbasedata":
                MulBasedataProp refs = new MulBasedataProp();
                refs.setBaseEntityId(f.getString("ref"));
                refs.setDbIgnore(true);
                return refs;
            default:
                throw new IllegalArgumentException("unknown field type " + kind);
        }
    }

    private static void addItems(ComboProp combo, JSONObject f) {
        JSONObject items = f.getJSONObject("items");
        if (items != null) {
            for (String value : items.keySet()) {
                combo.getComboItems().add(new ValueMapItem("", value, new LocaleString(items.getString(value))));
            }
        }
    }

    private static void createTables(DynamicObjectType type) {
        if (type.getAlias() == null) {
            return;
        }
        StringBuilder cols = new StringBuilder();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                createTables(((EntryProp) p).getItemType());
            } else if (!p.isDbIgnore()) {
                if (cols.length() > 0) {
                    cols.append(", ");
                }
                cols.append(p.getAlias()).append(' ').append(sqlType(p));
                if (p == type.getPrimaryKey()) {
                    cols.append(" PRIMARY KEY");
                }
            }
        }
        if (type instanceof EntryType) {
            // the row's link to its head, of the type of the head's primary key
            boolean stringPk = ((EntryType) type).getParent().getPrimaryKey().getPropertyType() == String.class;
            cols.append(stringPk ? ", fid VARCHAR(36)" : ", fid BIGINT");
        }
        DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + cols + ")");
        for (String col : cols.toString().split(", ")) {
            DB.execute(DBRoute.basedata, "ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + col.replace(" PRIMARY KEY", ""));
        }
    }

    /** Fills an empty table with the rows its metadata lists (the host's own data). */
    private static void seedRows(FormMeta meta) {
        com.alibaba.fastjson.JSONArray rows = meta.source.getJSONArray("rows");
        if (rows == null || !meta.hasTable() || DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM " + meta.entityType.getAlias(),
                rs -> rs.next() && rs.getInt(1) > 0)) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            kd.bos.dataentity.entity.DynamicObject obj = new kd.bos.dataentity.entity.DynamicObject(meta.entityType);
            for (String key : row.keySet()) {
                obj.set(key, row.get(key));
            }
            Store.save(obj);
        }
    }

    static String sqlType(IDataEntityProperty p) {
        Class<?> t = p.getPropertyType();
        if (p instanceof BasedataProp) {
            FormMeta ref = find(((BasedataProp) p).getBaseEntityId());
            return ref != null && ref.entityType.getPrimaryKey().getPropertyType() == String.class ? "VARCHAR(36)" : "BIGINT";
        }
        if (t == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        } else if (t == Integer.class) {
            return "INT";
        } else if (t == Long.class) {
            return "BIGINT";
        } else if (t == BigDecimal.class) {
            return "DECIMAL(23,10)";
        } else if (t == Date.class) {
            return "TIMESTAMP";
        } else if (p instanceof LargeTextProp) {
            return "CLOB";
        }
        return p instanceof PKFieldProp ? "VARCHAR(36)" : "VARCHAR(2000)";
    }
}
