// Stand-in of the host platform's class kd.bos.algox.cluster.ClusterFactory: the algox cluster, which
// in the stand-in host is one in-process engine (kd.bos.standin.AlgoxJobs) whose monitor REST server
// runs on this machine.
package kd.bos.algox.cluster;

import kd.bos.standin.AlgoxJobs;

public class ClusterFactory {
    private static final ClusterFactory FACTORY = new ClusterFactory();

    public static ClusterFactory getFactory() {
        return FACTORY;
    }

    public ClusterClient getClusterClient() {
        return new ClusterClient();
    }

    public static class ClusterClient {
        /** The monitor address of a region's cluster. */
        public String getMonitorUrl(String region) {
            return AlgoxJobs.monitorUrl();
        }
    }
}
