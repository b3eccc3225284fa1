/*
 * A mutable holder that pairs a numeric id with a destination rule configuration; either can be
 * set through the constructors or the setters.
 */
package kd.bos.cbs.plugin.dts.common;

import kd.bos.dts.define.DestinationRuleConfig;

public class DtsCheckInfo {

    private long id;
    private DestinationRuleConfig destinationRuleConfig;

    public DtsCheckInfo() {
    }

    public DtsCheckInfo(long id, DestinationRuleConfig destinationRuleConfig) {
        this.id = id;
        this.destinationRuleConfig = destinationRuleConfig;
    }

    /**
     * The id stays at its default of 0, so a caller that needs the id must call setId afterwards.
     */
    public DtsCheckInfo(DestinationRuleConfig destinationRuleConfig) {
        this.destinationRuleConfig = destinationRuleConfig;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DestinationRuleConfig getDestinationRuleConfig() {
        return destinationRuleConfig;
    }

    public void setDestinationRuleConfig(DestinationRuleConfig destinationRuleConfig) {
        this.destinationRuleConfig = destinationRuleConfig;
    }
}
