// Stand-in of the host platform's class kd.bos.dc.utils.AccountUtils: the stand-in's one account has
// the writable database instances that the management service lists (mc_dbinstance), and its data
// center's switches (mc_datacenter).
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AccountUtils {
    /** Every account of the data center (mc_datacenter). */
    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (DynamicObject row : Store.load("mc_datacenter", null, null)) {
            accounts.add(getAccountById(row.getString("id")));
        }
        return accounts;
    }

    public static Account getAccountById(String accountId) {
        List<DBInstance> instances = new ArrayList<>();
        for (DynamicObject row : Store.load("mc_dbinstance", new QFilter[]{new QFilter("readonly", "=", false)}, null)) {
            instances.add(new DBInstance(row.getString("number")));
        }
        DynamicObject center = accountId == null ? null : Store.loadSingle(accountId, "mc_datacenter");
        return new Account(accountId, instances, center != null && center.getBoolean("dtsenable"));
    }
}
