// Stand-in of the host platform's class kd.bos.orm.datasync.agent.UpgraderStatus: whether an upgrade
// runs; the stand-in host runs upgrade services one at a time from the launcher, outside the sync.
package kd.bos.orm.datasync.agent;

public class UpgraderStatus {
    public static final UpgraderStatus status = new UpgraderStatus();

    public boolean isUpgradering() {
        return false;
    }
}
