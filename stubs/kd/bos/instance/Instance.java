// Stand-in of the host platform's class kd.bos.instance.Instance: this process. The stand-in host
// is a light-weight deployment: its cache lives in memory, with no Redis server.
package kd.bos.instance;

public class Instance {
    /**
     * Fixed answers in this stub; the real host derives them from its deployment and running
     * instance.
     */
    public static boolean isLightWeightDeploy() {
        return true;
    }

    public static String getInstanceId() {
        return "standin";
    }

    /** The stand-in host runs every app in one process. */
    public static boolean isAppSplit() {
        return false;
    }
}
