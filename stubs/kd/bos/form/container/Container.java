// Stand-in of the host platform's class kd.bos.form.container.Container: a panel of controls, bound to
// its form's model.
package kd.bos.form.container;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class Container extends Control {
    public IDataModel getModel() {
        return getView().getModel();
    }
}
