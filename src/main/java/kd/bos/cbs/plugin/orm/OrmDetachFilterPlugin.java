/*
 * Bill form plugin whose initialize hook is overridden with an empty body, alongside a static
 * class logger.
 */
package kd.bos.cbs.plugin.orm;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OrmDetachFilterPlugin extends AbstractBillPlugIn {
    private static Log logger= LogFactory.getLog(OrmDetachFilterPlugin.class);

    @Override
    public void initialize()
    {

    }
}
