// Stand-in of the host platform's class kd.bos.dc.api.model.Account: a data center account.
package kd.bos.dc.api.model;

import java.util.List;

public class Account {
    private final String accountId;
    private final List<DBInstance> dbInstanceList;

    public Account(String accountId, List<DBInstance> dbInstanceList) {
        this.accountId = accountId;
        this.dbInstanceList = dbInstanceList;
    }

    public String getAccountId() {
        return accountId;
    }

    public List<DBInstance> getDBInstanceList() {
        return dbInstanceList;
    }
}
