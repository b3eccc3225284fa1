// Stand-in of the host platform's interface kd.bos.framework.lifecycle.Service: a service the host
// starts when it starts (registered in META-INF/services/kd.bos.framework.lifecycle.Service).
package kd.bos.framework.lifecycle;

public interface Service {
    void start();

    void stop();

    boolean isStarted();

    String getName();
}
