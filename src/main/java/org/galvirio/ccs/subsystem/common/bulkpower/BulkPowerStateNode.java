package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.config.ConfigurationBulkChangeHandler;
import org.galvirio.ccs.config.ConfigurationParameterDescription;
import org.galvirio.ccs.config.HasConfigurationParameterDescription;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * One config node per {@link BulkPowerState}: the minimum set point and the
 * maximum flow rate that apply <em>while in that state</em>.
 *
 * <p>This is the single source of truth for these values. There is no mirror
 * field on the client; the client derives the fired event from these nodes via
 * {@link #toEvent()}.
 *
 * <p>{@link #setParameterBulk} caches edited values and notifies the client,
 * which re-fires the event when this state is the committed one.
 */
public class BulkPowerStateNode implements ConfigurationBulkChangeHandler, HasConfigurationParameterDescription {

    /**
     * Shared with the set-point listener's parameters, so all of them appear under one category.
     */
    public static final String CATEGORY = "BulkPower";

    private final BulkPowerState state;
    private final BulkPowerStateClient client;

    /**
     * Null until configured. toEvent() passes null through, and the set-point listener then leaves
     * that target unchanged.
     */
    @ConfigurationParameter(category = CATEGORY, units = "Celsius", description = "Minimum set point for this bulk power state")
    private volatile Double minSetPoint;

    @ConfigurationParameter(category = CATEGORY, units = "gallon/min", description = "Maximum flow rate for this bulk power state")
    private volatile Double maxFlowRate;

    /**
     * Config-tree parameter names of this node.
     */
    static final String MIN_SET_POINT = "minSetPoint";
    /**
     * Keys of the bulk map; they must match the field names above.
     */
    static final String MAX_FLOW_RATE = "maxFlowRate";

    public BulkPowerStateNode(BulkPowerState state, BulkPowerStateClient client) {
        this.state = state;
        this.client = client;
    }

    public BulkPowerState getState() {
        return state;
    }

    public Double getMinSetPoint() {
        return minSetPoint;
    }

    public Double getMaxFlowRate() {
        return maxFlowRate;
    }

    /**
     * Disables the flow-rate parameter on clients that do not control flow rate.
     */
    @Override
    public ConfigurationParameterDescription getConfigurationParameterDescription(String parName) {
        // Null means the parameter keeps its default description.
        if (MAX_FLOW_RATE.equals(parName) && !client.controlsFlowRate()) {
            return new ConfigurationParameterDescription().withIsEnabled(false);
        }
        return null;
    }

    /**
     * Caches the edited parameters of this state node and notifies the client.
     */
    @Override
    public void setParameterBulk(Map<String, Object> params) {
        // An absent key keeps the current value, and a key mapped to null clears it. Present
        // values must be Doubles, or the cast throws ClassCastException.
        if (params.containsKey(MIN_SET_POINT)) {
            minSetPoint = (Double) params.get(MIN_SET_POINT);
        }
        if (params.containsKey(MAX_FLOW_RATE)) {
            maxFlowRate = (Double) params.get(MAX_FLOW_RATE);
        }
        // Called even when no key matched; the client fires only if the committed event changed.
        client.onNodeConfigChanged(state);
    }

    /**
     * The event for this node's state and its current values.
     */
    public BulkPowerStateEvent toEvent() {
        return new BulkPowerStateEvent(state, minSetPoint, maxFlowRate);
    }
}
