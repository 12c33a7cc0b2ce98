/*
 * Keeps an in-memory history of bulk-power state events delivered by the client and logs each
 * transition. init subscribes to the client found by tree lookup. The callback, the snapshot
 * getter and the latest-event query all synchronize on the instance, so the list is never read
 * mid-append.
 */
package org.galvirio.ccs.subsystem.common.bulkpower.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.bulkpower.BulkPowerStateClient;
import org.galvirio.ccs.subsystem.common.bulkpower.BulkPowerStateEvent;
import org.galvirio.ccs.subsystem.common.bulkpower.BulkPowerStateListener;

/**
 * Records and logs every bulk-power state event it hears from the client.
 */
public class LoggingBulkPowerStateListener implements HasLifecycle, BulkPowerStateListener {

    private static final Logger LOG = Logger.getLogger(LoggingBulkPowerStateListener.class.getName());

    @LookupField(strategy = LookupField.Strategy.TREE)
    private BulkPowerStateClient client;

    private final List<BulkPowerStateEvent> events = new ArrayList<>();

    @Override
    public void init() {
        client.addListener(this);
    }

    @Override
    public synchronized void onBulkPowerStateEvent(BulkPowerStateEvent previous, BulkPowerStateEvent current) {
        // Only the current event is stored, and the previous one appears only in the log line;
        // nothing is ever removed.
        events.add(current);
        LOG.info("Bulk power state event: " + previous + " -> " + current);
    }

    public synchronized List<BulkPowerStateEvent> getEvents() {
        // A copy lets callers iterate without holding the lock.
        return new ArrayList<>(events);
    }

    @Command(type = Command.CommandType.QUERY)
    public synchronized BulkPowerStateEvent getLatestEvent() {
        // Null before any event arrives.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }
}
