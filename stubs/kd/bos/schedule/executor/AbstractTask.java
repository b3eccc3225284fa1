// Stand-in of the host platform's class kd.bos.schedule.executor.AbstractTask: a task the scheduler
// runs (the launcher's "task CLASS [K=V ...]").
package kd.bos.schedule.executor;

import kd.bos.schedule.api.Task;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask implements Task {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
