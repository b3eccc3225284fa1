// Stand-in of the host platform's class kd.bos.entity.datamodel.AbstractFormDataModel: the base of a
// form's data model, with the batch creation of entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds a row per row of the setter, with its fields' values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            DynamicObject row = new DynamicObject(getEntryEntity(entryKey).getDynamicObjectType());
            for (int i = 0; i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
            createNewEntryRow(entryKey, row);
        }
    }
}
