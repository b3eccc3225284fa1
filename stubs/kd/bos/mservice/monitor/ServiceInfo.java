// Stand-in of the host platform's class kd.bos.mservice.monitor.ServiceInfo: a service node of the
// cluster.
package kd.bos.mservice.monitor;

public class ServiceInfo {
    private final String appName;
    private final String instanceId;
    private final String ip;
    private final int webPort;
    private final long startTimestamp;

    public ServiceInfo(String appName, String instanceId, String ip, int webPort, long startTimestamp) {
        this.appName = appName;
        this.instanceId = instanceId;
        this.ip = ip;
        this.webPort = webPort;
        this.startTimestamp = startTimestamp;
    }

    public String getAppName() {
        return appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public int getWebPort() {
        return webPort;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }
}
