// Stand-in of the host platform's class kd.bos.schedule.zk.ZkConfig: the scheduler's node settings. The
// host that runs plans is the setting schedule.host, by default this machine's address.
package kd.bos.schedule.zk;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ZkConfig {
    public static String getHostIpAddress() {
        String host = System.getProperty("schedule.host");
        if (host != null && !host.isEmpty()) {
            return host;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
