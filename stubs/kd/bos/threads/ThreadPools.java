// Stand-in of the host platform's class kd.bos.threads.ThreadPools: runs work on pool threads of this process.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-pool");
        t.setDaemon(true);
        return t;
    });

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(task);
    }
}
