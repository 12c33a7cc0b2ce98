package org.galvirio.ccs.subsystem.refrig;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.common.states.BulkPowerStateSource;
import org.galvirio.ccs.subsystem.common.states.StateChangeListener;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Listener that logs {@link BulkPowerState} transitions without
 * controlling anything.
 *
 * <p>It subscribes to the tree-injected {@link BulkPowerStateSource} in
 * {@link #init()} and logs each transition it is told about.
 *
 * <p><b>This class performs no hardware I/O.</b> It only writes log records.
 */
public class LoggingBulkPowerStateListener implements HasLifecycle, StateChangeListener<BulkPowerState> {

    private static final Logger LOG = Logger.getLogger(LoggingBulkPowerStateListener.class.getName());

    // Injected by tree lookup. Only used to subscribe to transitions.
    @LookupField(strategy = LookupField.Strategy.TREE)
    BulkPowerStateSource source;

    /**
     * Registers this object with the injected source. The tree lookup must have filled in source
     * before this runs, or this line throws a NullPointerException.
     */
    public void init() {
        source.addListener(this);
    }

    /**
     * The parameters go to the logger as an array, so {0}, {1} and {2} become the old state, new
     * state and timestamp. No formatting happens when INFO is not loggable.
     */
    @Override
    public void stateChanged(CCSTimeStamp stateTransitionTimestamp, BulkPowerState oldState, BulkPowerState newState) {
        // No-op aside from logging. Does not start/stop any
        // chiller, instrument, or hardware.
        LOG.log(Level.INFO, "Bulk-power state transition: {0} -> {1} at {2} "
                + "(log-only listener, hardware not driven)",
                new Object[]{oldState, newState, stateTransitionTimestamp});
    }
}
