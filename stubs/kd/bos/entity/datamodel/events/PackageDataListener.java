// Stand-in of the host platform's interface kd.bos.entity.datamodel.events.PackageDataListener.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
