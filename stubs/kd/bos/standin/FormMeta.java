// Part of the stand-in host: one form or entity described by a metadata file (see Metadata).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public class FormMeta {
    public String id;
    public String name;
    /** form, bill, list, treelist or report. */
    public String kind;
    public String app;
    public MainEntityType entityType;
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    /** Control key to control class, besides the fields' own edits. */
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** Toolbar item key to the operation it runs. */
    public final Map<String, String> toolbar = new LinkedHashMap<>();
    /** The fields whose edits start required. */
    public final java.util.Set<String> required = new java.util.HashSet<>();
    /** Toolbar item key to the toolbar that holds it, where that is not toolbarap. */
    public final Map<String, String> itemBars = new LinkedHashMap<>();
    /** Operation key to its definition: type, name, plugins. */
    public final Map<String, JSONObject> operations = new LinkedHashMap<>();
    public JSONObject source;

    public boolean hasTable() {
        return entityType != null && entityType.getAlias() != null;
    }

    public JSONObject operation(String key) {
        JSONObject op = operations.get(key);
        if (op == null) {
            op = new JSONObject();
            op.put("type", key);
        }
        return op;
    }
}
