// Stand-in of the host platform's class kd.bos.dlock.DLock: a named lock, held across the process (the
// host's is distributed). Only the thread that locked it unlocks it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock {
    private static final Map<String, Thread> HELD = new HashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            Thread owner = HELD.get(key);
            if (owner != null && owner != Thread.currentThread() && owner.isAlive()) {
                return false;
            }
            HELD.put(key, Thread.currentThread());
            return true;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(key) == Thread.currentThread()) {
                HELD.remove(key);
            }
        }
    }
}
