package org.galvirio.ccs.subsystems.fcs.common;

/**
 * A part that holds a filter: the carousel at standby, the autochanger.
 */
public interface FilterHolder {

    /** Whether a filter is held, as last read. */
    boolean isHoldingFilter();

    /** The id of the filter held, 0 when none. */
    int getFilterID();

    void updateStateWithSensors();

    default boolean isNotHoldingFilter() {
        return !isHoldingFilter();
    }

    default boolean isAtStandby() {
        return false;
    }

    default boolean isAtHandoff() {
        return false;
    }
}
