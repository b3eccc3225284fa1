// Stand-in of the host platform's class kd.bos.dts.log.StoreageHelper.
package kd.bos.dts.log;

import kd.bos.dts.define.DestinationRuleConfig;

public class StoreageHelper {
    public static DestinationRuleConfig getDestinationConfig(String businessType, String region, String destinationType, String entityNumber) {
        return new DestinationRuleConfig(businessType, region, destinationType, entityNumber);
    }
}
