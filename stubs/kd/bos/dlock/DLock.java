// Stand-in of the host platform's class kd.bos.dlock.DLock: a lock by path, held in this process
// (the stand-in host is one node); tryLock does not wait.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;

    private DLock(String path) {
        this.lock = LOCKS.computeIfAbsent(path, p -> new ReentrantLock());
    }

    public static DLock create(String path) {
        return new DLock(path);
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public void unlock() {
        lock.unlock();
    }
}
