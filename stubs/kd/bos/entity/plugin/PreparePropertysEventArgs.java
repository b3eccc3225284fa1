// Stand-in of the host platform's class kd.bos.entity.plugin.PreparePropertysEventArgs: the fields an
// operation loads with its data; the stand-in loads every field, so the list only records the asks.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
