// Stand-in of the host platform's class kd.bos.entity.datamodel.ListField: a field a list reads.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {
    private String listFieldKey;
    private String entityName;
    private String key;
    private String fieldName;
    private IDataEntityProperty fieldProp;

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
