// Stand-in of the host platform's class kd.bos.mservice.ServiceInfoFactory: the cluster's service
// nodes; the stand-in host is one node, this machine.
package kd.bos.mservice;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.NetAddressUtils;

public final class ServiceInfoFactory {
    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    private ServiceInfoFactory() {
    }

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        return Collections.singletonList(new ServiceInfo(System.getProperty("appName", "cbs"), Instance.getInstanceId(), NetAddressUtils.getLocalIpAddress(),
                Integer.getInteger("web.port", 8080), ManagementFactory.getRuntimeMXBean().getStartTime()));
    }
}
