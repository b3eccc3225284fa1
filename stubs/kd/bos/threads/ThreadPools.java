// Stand-in of the host platform's class kd.bos.threads.ThreadPools: runs work on threads of the
// process.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /** Runs the work once on a thread named after the task. */
    public static void executeOnce(String name, Runnable work) {
        POOL.execute(() -> {
            Thread.currentThread().setName(name);
            work.run();
        });
    }

    /** A pool that starts threads as work comes and ends them when idle. */
    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(name);
    }
}
