// Stand-in of the host platform's class kd.bos.dts.syncconfig.DestinationRuleConfigHelper.
package kd.bos.dts.syncconfig;

import kd.bos.dts.define.DestinationRuleConfig;

public class DestinationRuleConfigHelper {
    public static DestinationRuleConfig getDestinationConfig(String businessType, String regions, String destinationType, String entityNumber) {
        return new DestinationRuleConfig(businessType, regions, destinationType, entityNumber);
    }
}
