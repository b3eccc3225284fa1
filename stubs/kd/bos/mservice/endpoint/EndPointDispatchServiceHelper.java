// Stand-in of the host platform's class kd.bos.mservice.endpoint.EndPointDispatchServiceHelper: calls
// a service's method on the node of an address; the stand-in host is one node, so the call runs in
// this process.
package kd.bos.mservice.endpoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

public final class EndPointDispatchServiceHelper {
    private EndPointDispatchServiceHelper() {
    }

    public static Object invoke(String ip, String className, String methodName, Object[] args) {
        if (ServiceInfoFactory.get().getServiceList().stream().map(ServiceInfo::getIp).noneMatch(ip::equals)) {
            throw new IllegalArgumentException("no service node at " + ip);
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException(className + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
