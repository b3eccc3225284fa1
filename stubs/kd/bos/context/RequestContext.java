// Stand-in of the host platform's class kd.bos.context.RequestContext: who is signed in, from where,
// on which account; the stand-in host signs in one administrator from this machine.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static RequestContext current;

    private String userId = "1";
    private String userName = "administrator";
    private long orgId = 100000L;
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String accountId = "standin";
    private String tenantId = "standin";

    public static synchronized RequestContext get() {
        return current;
    }

    public static synchronized RequestContext getOrCreate() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    /** A new context of the signed-in user, made current for the thread's work. */
    public static synchronized RequestContext create() {
        current = new RequestContext();
        return current;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public static synchronized void set(RequestContext rc) {
        current = rc;
    }

    public static RequestContext create(boolean withUser) {
        return new RequestContext();
    }

    /** Makes a copy of rc the current context. */
    public static synchronized RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        copy.accountId = rc.accountId;
        copy.tenantId = rc.tenantId;
        current = copy;
        return copy;
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
