// Stand-in of the host platform's class kd.bos.dts.DtsUtils: the data-transfer service's switch
// (dts.sync.enable), the accounts of this environment (the stand-in's one) and entity names.
package kd.bos.dts;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.standin.Metadata;

public class DtsUtils {
    public static boolean dtsEnable() {
        return Boolean.getBoolean("dts.sync.enable");
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return Collections.singletonList(AccountUtils.getAccountById(RequestContext.getOrCreate().getAccountId()));
    }

    public static String getDisplayNameLocaleValue(String entityNumber) {
        return Metadata.exists(entityNumber) ? Metadata.get(entityNumber).name : entityNumber;
    }
}
