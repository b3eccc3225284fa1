// Stand-in of the host platform's class kd.bos.thread.ThreadLifeCycleManager: wraps a timer task so
// the stand-in host can list and fire it (the launcher's timers and tick commands).
package kd.bos.thread;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLifeCycleManager {
    private static final List<TimerTask> TASKS = new CopyOnWriteArrayList<>();

    public static TimerTask wrapTimerTask(TimerTask task) {
        TimerTask wrapped = new TimerTask() {
            @Override
            public void run() {
                task.run();
            }

            @Override
            public boolean cancel() {
                TASKS.remove(this);
                return super.cancel();
            }

            @Override
            public String toString() {
                return task.getClass().getName();
            }
        };
        TASKS.add(wrapped);
        return wrapped;
    }

    /** The wrapped timer tasks that are not cancelled. */
    public static List<TimerTask> getTimerTasks() {
        return TASKS;
    }

    /** Wraps a pool thread's work: the stand-in keeps no per-thread state, so the work runs as it is. */
    public static Runnable wrapRunnable(Runnable work) {
        return work;
    }

    public static void start() {
    }

    public static void end() {
    }

    /** Wraps work handed to a thread pool; the stand-in host carries no context between threads. */
    public static <V> java.util.concurrent.Callable<V> wrapCallable(java.util.concurrent.Callable<V> callable) {
        return callable;
    }
}
