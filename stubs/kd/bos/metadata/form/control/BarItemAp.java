// Stand-in of the host platform's class kd.bos.metadata.form.control.BarItemAp: the metadata of a
// toolbar item, turned into the control map a container adds at run time.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class BarItemAp {
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString busyTip;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setBusyTip(LocaleString busyTip) {
        this.busyTip = busyTip;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("type", "baritem");
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("busyTip", busyTip == null ? null : busyTip.getLocaleValue());
        return control;
    }
}
