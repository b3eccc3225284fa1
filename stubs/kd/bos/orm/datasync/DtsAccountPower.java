// Stand-in of the host platform's class kd.bos.orm.datasync.DtsAccountPower: whether data transfer
// is on for the signed-in account: the switch dts.sync.enable and the data center's dtsenable.
package kd.bos.orm.datasync;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dts.DtsUtils;

public class DtsAccountPower {
    public static boolean isAccountDtsEnable() {
        return DtsUtils.dtsEnable() && AccountUtils.getAccountById(RequestContext.getOrCreate().getAccountId()).isDtsEnable();
    }
}
