// Stand-in of the host platform's class kd.bos.mvc.base.BaseModel: the base of the form engine's data models.
package kd.bos.mvc.base;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public abstract class BaseModel extends AbstractFormDataModel {
    public MainEntityType getMainEntityType() {
        return getDataEntityType();
    }
}
