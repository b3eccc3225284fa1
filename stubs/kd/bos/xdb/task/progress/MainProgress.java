// Stand-in of the host platform's class kd.bos.xdb.task.progress.MainProgress: where a task stands
// by its progress sign. Once an archive task has switched the routes of its tables it can no
// longer be terminated.
package kd.bos.xdb.task.progress;

public class MainProgress {
    /** The progress sign of a task whose tables already read from their new routes. */
    public static final String ROUTE_SWITCHED = "routeswitched";

    private final long taskId;
    private final String entityNumber;
    private final String progressSign;

    private MainProgress(long taskId, String entityNumber, String progressSign) {
        this.taskId = taskId;
        this.entityNumber = entityNumber;
        this.progressSign = progressSign;
    }

    public static MainProgress of(long taskId, String entityNumber, String progressSign) {
        return new MainProgress(taskId, entityNumber, progressSign);
    }

    public long getTaskId() {
        return taskId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public boolean isTerminable() {
        return !ROUTE_SWITCHED.equals(progressSign);
    }
}
