/*
 * Tests the licence check for the perform group CBS_ARCHIVE. A form whose plug-in runs the check
 * does not open without a licence, and the journal records why. Run directly, the check cancels
 * the open event with the licence service's own message.
 */
package kd.bos.cbs.plugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.standin.Journal;
import kd.bos.mvc.base.BaseView;

class LicenseUtilsTest {
    @Test
    void licensedFormDoesNotOpenWithoutLicence() {
        // Open returns null when the open event is cancelled.
        assertNull(BaseView.open("licensed_form", null));
        // Journal.take returns the logged lines, and one of them must start with the form's
        // not-opened line and name the group.
        assertTrue(Journal.take().stream().anyMatch(l -> l.startsWith("not opened licensed_form: ") && l.contains("CBS_ARCHIVE")));
    }

    @Test
    void checkCarriesTheLicenceServiceMessage() {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(new FormShowParameter());
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
        assertTrue(e.isCancel());
        // The expected text is taken from the licence service for the same group, so the test does
        // not fix its wording.
        assertEquals(LicenseServiceHelper.checkPerformGroup("CBS_ARCHIVE").getMsg(), e.getCancelMessage());
    }
}
