/*
 * Decides whether a form may open by asking the licence service whether a perform group is
 * licensed, and cancels the open event when it is not.
 */
package kd.bos.cbs.plugin.tools;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseUtils {
    private LicenseUtils() {
    }

    public static void checkPerformGroup(PreOpenFormEventArgs e, String groupNumber) {
        int modeType = LicenseServiceHelper.getModeType();
        // Mode types 2 and 4 always run the check; any other mode runs it only when the product
        // version is not one of 1.0 through 4.0.
        if (modeType != 2 && modeType != 4) {
            String version = LicenseServiceHelper.getProductVersion();
            switch (version) {
                case "1.0":
                case "2.0":
                case "3.0":
                case "4.0":
                    // For these versions the event is left untouched, so the form opens without a
                    // licence check.
                    break;
                case "5.0":
                default:
                    LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
                    // The cancel message is copied from the service result whether or not the open
                    // is cancelled.
                    e.setCancel(!checkResult.getHasLicense());
                    e.setCancelMessage(checkResult.getMsg());
            }
        } else {
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
            e.setCancel(!checkResult.getHasLicense());
            e.setCancelMessage(checkResult.getMsg());
        }

    }
}
