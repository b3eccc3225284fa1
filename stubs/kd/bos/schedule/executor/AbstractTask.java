// Stand-in of the host platform's class kd.bos.schedule.executor.AbstractTask: the base of a scheduled job's task.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.Task;

public abstract class AbstractTask implements Task {
}
