package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * The config node of a state that is committed only after it has been held for a while: it
 * adds the dwell {@code delay}, in milliseconds, to the values of {@link BulkPowerStateNode}.
 */
public class BulkPowerStateWithDelayNode extends BulkPowerStateNode {

    static final String DELAY = "delay";

    @ConfigurationParameter(category = CATEGORY, units = "ms", description = "Time this bulk power state must be held before it is committed")
    private volatile long delay;

    public BulkPowerStateWithDelayNode(BulkPowerState state, BulkPowerStateClient client) {
        super(state, client);
    }

    public long getDelay() {
        return delay;
    }

    /** Takes the delay (any Number), then the other values; the client is told once. */
    @Override
    public void setParameterBulk(Map<String, Object> params) {
        if (params.get(DELAY) instanceof Number) {
            delay = ((Number) params.get(DELAY)).longValue();
        }
        super.setParameterBulk(params);
    }
}
