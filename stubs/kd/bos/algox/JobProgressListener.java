// Stand-in of the host platform's class kd.bos.algox.JobProgressListener: hears the jobs of the algox
// engine start, finish or fail. The host finds its implementations through
// META-INF/services/kd.bos.algox.JobProgressListener.
package kd.bos.algox;

public abstract class JobProgressListener {
    protected abstract void onStart(Object jobID, String jobName, String region);

    protected abstract void onFailed(Object jobID, String jobName, String region);

    protected abstract void onFinished(Object jobID, String jobName, String region);

    /** Tells the listener of a job's state: RUNNING, FINISHED or FAILED. */
    public void progress(String state, Object jobID, String jobName, String region) {
        if ("RUNNING".equals(state)) {
            onStart(jobID, jobName, region);
        } else if ("FINISHED".equals(state)) {
            onFinished(jobID, jobName, region);
        } else {
            onFailed(jobID, jobName, region);
        }
    }
}
