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

    public List<DBInstance> getDBInstanceList() {
        return dbInstanceList;
    }

    /** The stand-in's tenant has the one account, of the same id. */
    public String getTenantId() {
        return accountId;
    }

    public boolean isDtsEnable() {
        return dtsEnable;
    }
}
