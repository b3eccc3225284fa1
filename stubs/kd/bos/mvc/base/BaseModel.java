// Stand-in of the host platform's class kd.bos.mvc.base.BaseModel: the base of the form engine's data models.
package kd.bos.mvc.base;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public abstract class BaseModel implements IDataModel {
    public MainEntityType getMainEntityType() {
        return getDataEntityType();
    }
}
