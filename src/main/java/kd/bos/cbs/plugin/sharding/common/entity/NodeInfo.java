/*
 * Mutable description of one service node, written through setters and shown through toString.
 * Only instanceId and ip can be read back.
 */
package kd.bos.cbs.plugin.sharding.common.entity;

/**
 * 集群中的一个服务节点：应用、实例、地址、端口与启动时间。
 */
public class NodeInfo {
    private String appName;
    private String instanceId;
    private String ip;
    private int webPort;
    private long startTimestamp;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setWebPort(int webPort) {
        this.webPort = webPort;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @Override
    public String toString() {
        // E.g. app a, instance i1, host h1, port 8080, start 123 gives "a i1[h1:8080] since 123".
        // An unset name prints null and an unset port prints 0.
        return appName + " " + instanceId + "[" + ip + ":" + webPort + "] since " + startTimestamp;
    }
}
