// Stand-in of the host platform's interface kd.bos.schedule.api.Task: a job's work, run by the scheduler.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface Task {
    void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
