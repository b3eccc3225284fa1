/*
 * Checks that three bill forms open with the watermark their plug-ins set: a text ending in
 * today's date as yyMMdd, plus the same font size, types, alpha and preview flag.
 */
package kd.bos.cbs.plugin.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.form.watermark.WaterMark;
import kd.bos.mvc.base.BaseView;

class WatermarkPluginTest {
    @Test
    void billsOpenWithTheirPluginsWatermark() {
        assertWatermark("watermark_bill", "\ntest\n");
        // The second form's text holds literal "/n" characters, not newlines, and the third form's
        // text ends in CR LF.
        assertWatermark("watermark_bill2", "/ntest/n");
        assertWatermark("watermark_bill3", "\ntest\r\n");
    }

    private static void assertWatermark(String form, String textBeforeDate) {
        // The date is formatted when the test runs, to match the date the plug-in appends.
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        WaterMark mark = BaseView.open(form, null).getWaterMark();
        assertEquals(textBeforeDate + today, mark.getText());
        assertEquals("14px", mark.getFontSize());
        assertEquals("1", mark.getTextType());
        assertEquals("1", mark.getType());
        assertEquals(20, mark.getGlobalAlpha());
        assertTrue(mark.isAddPreviewWatermark());
    }
}
