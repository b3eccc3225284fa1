// Stand-in of the host platform's class kd.bos.form.operate.OpFieldValueReader: reads field values
// of the records an operation ran on.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.standin.Store;

public class OpFieldValueReader {
    private final IFormView view;

    private OpFieldValueReader(IFormView view) {
        this.view = view;
    }

    public static OpFieldValueReader get(IFormView view) {
        return new OpFieldValueReader(view);
    }

    /** The record's main org ("org" field), or 0 when the entity has none. */
    public Long getMainOrg(Object pkValue) {
        String entity = view.getEntityId();
        DynamicObject obj = Store.loadSingle(pkValue, entity);
        if (obj == null || !obj.containsProperty("org")) {
            return 0L;
        }
        return obj.getLong("org");
    }
}
