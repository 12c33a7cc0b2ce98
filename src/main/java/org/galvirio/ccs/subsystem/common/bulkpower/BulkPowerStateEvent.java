package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.Objects;

import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * A committed bulk power state with the values configured for it: the minimum chiller set
 * point and the maximum flow rate, either of which may be null (not configured).
 */
public final class BulkPowerStateEvent {

    private final BulkPowerState state;
    private final Double minSetPoint;
    private final Double maxFlowRate;

    public BulkPowerStateEvent(BulkPowerState state, Double minSetPoint, Double maxFlowRate) {
        this.state = state;
        this.minSetPoint = minSetPoint;
        this.maxFlowRate = maxFlowRate;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BulkPowerStateEvent)) {
            return false;
        }
        BulkPowerStateEvent e = (BulkPowerStateEvent) o;
        return state == e.state && Objects.equals(minSetPoint, e.minSetPoint) && Objects.equals(maxFlowRate, e.maxFlowRate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, minSetPoint, maxFlowRate);
    }

    @Override
    public String toString() {
        return "BulkPowerStateEvent{" + state + ", minSetPoint=" + minSetPoint + ", maxFlowRate=" + maxFlowRate + "}";
    }
}
