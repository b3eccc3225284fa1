/*
 * Drives the data-sync address form from end to end. A click on the address properties field is
 * refused until a destination type is set; after that, the click opens the address dialog, whose
 * values come back to the form as key=value lines. The test saves the form and reopens the dialog
 * to check that the password comes back. It then checks that the list also shows addresses taken
 * from system properties.
 */
package kd.bos.cbs.plugin.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

class DtsAddressPropertiesPluginTest {
    @Test
    void theAddressFormReturnsItsPropertiesWithTheEncodedPasswordAndTheListAddsTheSystemRegions() {
        // A system property of this shape later appears in the list as a row with region
        // tes2_system and the host:port as its address properties.
        System.setProperty("elasticsearch.server.tes2", "127.0.0.1:9201");
        BaseView form = BaseView.open("dts_datasyncaddress", null);
        form.click("addressproperties");
        assertTrue(form.getMessages().contains("请先选择目标类型。"));
        form.getModel().setValue("destinationtype", "fulltext");
        form.getModel().setValue("region", "tes3");
        form.click("addressproperties");
        BaseView address = BaseView.current();
        assertEquals("dts_addr_config", address.getFormShowParameter().getFormId());
        address.getModel().setValue("ip", "127.0.0.1");
        address.getModel().setValue("port", "9203");
        address.getModel().setValue("username", "elastic");
        address.getModel().setValue("password", "secret");
        address.click("okbtn");
        String text = (String) form.getModel().getValue("addressproperties");
        assertTrue(text.contains("ip=127.0.0.1\n") && text.contains("port=9203\n") && text.contains("username=elastic\n"), text);
        // The stored text keeps ip, port and username as newline-ended lines but must not hold the
        // password in plain form.
        assertFalse(text.contains("secret"), text);
        form.clickItem("bar_save");

        form.click("addressproperties");
        // Reopening the dialog after the save must give back the plain password, so whatever form
        // is stored is reversed when the dialog opens.
        assertEquals("secret", BaseView.current().getModel().getValue("password"));
        BaseView.current().close();
        form.close();

        ListView list = (ListView) BaseView.openList("dts_datasyncaddress");
        assertTrue(list.getBillList().getRows().stream().anyMatch(r -> "tes2_system".equals(r.getString("region"))
                && "127.0.0.1:9201".equals(r.getString("addressproperties"))));
        assertTrue(list.getBillList().getRows().stream().anyMatch(r -> "tes3".equals(r.getString("region"))));
        list.close();
    }
}
