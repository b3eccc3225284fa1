// Stand-in of the host platform's class kd.bos.algox.jobclient.JobClientFactory: asks the algox
// cluster (kd.bos.standin.AlgoxJobs) about its jobs.
package kd.bos.algox.jobclient;

import kd.bos.standin.AlgoxJobs;

public class JobClientFactory {
    private static final JobClientFactory INSTANCE = new JobClientFactory();

    public static JobClientFactory get() {
        return INSTANCE;
    }

    public boolean checkJobExists(String jobId) {
        return AlgoxJobs.exists(jobId);
    }
}
