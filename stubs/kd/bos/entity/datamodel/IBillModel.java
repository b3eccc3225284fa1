// Stand-in of the host platform's interface kd.bos.entity.datamodel.IBillModel: the data model of a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void setPKValue(Object pk);
}
