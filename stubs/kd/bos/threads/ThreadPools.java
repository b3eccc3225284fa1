// Stand-in of the host platform's class kd.bos.threads.ThreadPools: runs work on a thread of its own.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }
}
