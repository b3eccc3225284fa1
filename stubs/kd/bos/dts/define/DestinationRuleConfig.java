// Stand-in of the host platform's class kd.bos.dts.define.DestinationRuleConfig: where a sync config
// sends an entity's data: business type, destination type and its regions.
package kd.bos.dts.define;

import java.util.ArrayList;
import java.util.List;

public class DestinationRuleConfig {
    private final String businessType;
    private final String region;
    private final String destinationType;
    private final String entityNumber;

    public DestinationRuleConfig(String businessType, String region, String destinationType, String entityNumber) {
        this.businessType = businessType;
        this.region = region;
        this.destinationType = destinationType;
        this.entityNumber = entityNumber;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The regions, from a list such as ",a,b," or "a". */
    public List<String> getRegions() {
        List<String> regions = new ArrayList<>();
        for (String r : String.valueOf(region).split(",")) {
            if (!r.trim().isEmpty()) {
                regions.add(r.trim());
            }
        }
        return regions;
    }
}
