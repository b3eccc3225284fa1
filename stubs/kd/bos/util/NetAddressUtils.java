// Stand-in of the host platform's class kd.bos.util.NetAddressUtils.
package kd.bos.util;

import java.net.InetAddress;

public class NetAddressUtils {
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
