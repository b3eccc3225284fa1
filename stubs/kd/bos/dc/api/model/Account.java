// Stand-in of the host platform's class kd.bos.dc.api.model.Account: a data center account.
package kd.bos.dc.api.model;

import java.util.List;

public class Account {
    private final String accountId;
    private final List<DBInstance> dbInstanceList;
    private final boolean dtsEnable;

    public Account(String accountId, List<DBInstance> dbInstanceList, boolean dtsEnable) {
        this.accountId = accountId;
        this.dbInstanceList = dbInstanceList;
        this.dtsEnable = dtsEnable;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The stand-in host's one tenant. */
    public String getTenantId() {
        return kd.bos.context.RequestContext.getOrCreate().getTenantId();
    }

    public List<DBInstance> getDBInstanceList() {
        return dbInstanceList;
    }

    public boolean isDtsEnable() {
        return dtsEnable;
    }
}
