// Stand-in of the host platform's class kd.bos.tenant.listener.TenantListenerManager: the listeners
// that hear of a tenant's accounts being added or removed.
package kd.bos.tenant.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TenantListenerManager {
    private static final List<TenantListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addTenantListener(TenantListener listener) {
        LISTENERS.add(listener);
    }

    /** Tells the listeners that a tenant's accounts were added (or removed). */
    public static void fire(TenantListenerInfo info, boolean added) {
        for (TenantListener l : LISTENERS) {
            if (added) {
                l.onTenantAccountsAdded(info);
            } else {
                l.onTenantAccountsRemoved(info);
            }
        }
    }
}
