package kd.bos.cbs.plugin.tools;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;

/** A form of a licensed perform group, as the project's licensed forms open. */
public class LicensedFormPlugin extends AbstractBillPlugIn {
    /**
     * Cancels the open when CBS_ARCHIVE is unlicensed, which LicenseUtilsTest expects of
     * licensed_form.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }
}
