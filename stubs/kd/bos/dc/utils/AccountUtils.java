// Stand-in of the host platform's class kd.bos.dc.utils.AccountUtils: the stand-in's one account has
// a database instance for each route the platform names (sys, basedata, meta, log).
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

public class AccountUtils {
    public static Account getAccountById(String accountId) {
        List<DBInstance> instances = new ArrayList<>();
        for (DBRoute route : new DBRoute[]{DBRoute.base, DBRoute.basedata, DBRoute.meta, DBRoute.log}) {
            instances.add(new DBInstance(route.getRouteKey()));
        }
        return new Account(accountId, instances);
    }
}
