package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.subsystem.alertdispatcher.config.DelayRuleChain;

/**
 * Holds a configured chain of delay rules and exposes a delay lookup by
 * group ID.
 *
 * <p>The chain is rebuilt whenever {@code delayRules} is set via the
 * configuration changer.
 */
public class AlertDelayMapper {

    @ConfigurationParameter
    private volatile List<String> delayRules = new ArrayList<>();

    private volatile DelayRuleChain chain = new DelayRuleChain(new ArrayList<>());

    /**
     * Look up the configured delay in seconds for the given group ID.
     */
    public int delaySeconds(String groupId) {
        return chain.lookup(groupId).intValue();
    }

    /**
     * Replace the registered rules and rebuild the chain.
     */
    @ConfigurationParameterChanger(propertyName = "delayRules")
    public void setDelayRules(List<String> delayRules) {
        this.delayRules = delayRules;
        this.chain = new DelayRuleChain(delayRules);
    }
}
