/*
 * Keeps an in-memory history of BulkPowerState values reported by the state source and logs each
 * change with its timestamp. init subscribes to the source. The stateChanged callback appends to
 * the list, and the copying getter and latest-state query read the same list, all synchronized on
 * the instance.
 */
package org.galvirio.ccs.subsystem.common.bulkpower.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.common.states.BulkPowerStateSource;
import org.galvirio.ccs.subsystem.common.states.StateChangeListener;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Minimal {@link BulkPowerStateSource} observer for the simulation harness.
 * Records and logs every state the source reports to
 * {@link StateChangeListener#stateChanged}; the latest one is available as a
 * CCS command.
 */
public class LoggingStateChangeListener implements HasLifecycle, StateChangeListener<BulkPowerState> {

    private static final Logger LOG = Logger.getLogger(LoggingStateChangeListener.class.getName());

    @LookupField(strategy = LookupField.Strategy.TREE)
    private BulkPowerStateSource source;

    private final List<BulkPowerState> states = new ArrayList<>();

    @Override
    public void init() {
        source.addListener(this);
    }

    @Override
    public synchronized void stateChanged(CCSTimeStamp ts, BulkPowerState oldState, BulkPowerState newState) {
        // Only newState is kept, while oldState and the timestamp go only to the log; entries are
        // never removed.
        states.add(newState);
        LOG.info("Bulk power state change: " + oldState + " -> " + newState + " @ " + ts);
    }

    public synchronized List<BulkPowerState> getStates() {
        // Copied under the lock so callers can iterate while new states keep arriving.
        return new ArrayList<>(states);
    }

    @Command(type = Command.CommandType.QUERY)
    public synchronized BulkPowerState getLatestState() {
        // Null until the first change is reported.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }
}
