// Stand-in of the host platform's class kd.bos.servicehelper.license.LicenseServiceHelper: the
// licence service of the stand-in host. It holds no licence and refuses every check; nothing, no
// setting included, makes it grant one.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    /** The licence mode of the environment: 2, a mode in which every perform group is checked. */
    public static int getModeType() {
        return 2;
    }

    public static String getProductVersion() {
        return "5.0";
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "没有“" + groupNumber + "”的许可，请联系管理员购买。");
    }
}
