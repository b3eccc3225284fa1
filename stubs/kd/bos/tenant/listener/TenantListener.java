// Stand-in of the host platform's interface kd.bos.tenant.listener.TenantListener.
package kd.bos.tenant.listener;

public interface TenantListener {
    void onTenantAccountsAdded(TenantListenerInfo info);

    void onTenantAccountsRemoved(TenantListenerInfo info);
}
