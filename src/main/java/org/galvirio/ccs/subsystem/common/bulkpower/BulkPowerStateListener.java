package org.galvirio.ccs.subsystem.common.bulkpower;

/** Told when the committed bulk power state, or the values that apply in it, change. */
public interface BulkPowerStateListener {

    /**
     * @param previous the event committed before, or null for the first one
     * @param current the event committed now
     */
    void onBulkPowerStateEvent(BulkPowerStateEvent previous, BulkPowerStateEvent current);
}
