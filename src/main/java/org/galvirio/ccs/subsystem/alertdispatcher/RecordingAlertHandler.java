package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotificationComparator.AlertNotificationType;

/**
 * Test-only recording {@link AlertHandler}.
 *
 * <p>Records every {@code (old, new)} pair it is handed and reports a
 * {@code DISPATCHED} outcome under its name (the constructor argument) in the
 * {@link DispatchContext}.
 *
 * <p>The received list is a {@link CopyOnWriteArrayList} so the test thread
 * can read via {@link #getReceived()} / {@link #getComputedTypes()} without
 * racing the dispatching thread.
 */
public class RecordingAlertHandler implements AlertHandler {

    /** A captured {@code (old, new)} delta as passed to {@link #handleAlert}. */
    public record Delta(AlertNotification old, AlertNotification current) {}

    /** Comparator used to derive the semantic types of the received deltas. */
    private static final DefaultAlertNotificationComparator DIFF =
            new DefaultAlertNotificationComparator();

    private final String name;
    /**
     * volatile, so a change made from the test thread is seen by the dispatching thread.
     */
    private volatile boolean enabled = true;
    private final List<Delta> received = new CopyOnWriteArrayList<>();

    public RecordingAlertHandler(String name) {
        this.name = name;
    }

    @Override
    public void handleAlert(AlertNotification oldNotif, AlertNotification newNotif,
                            DispatchContext ctx) {
        received.add(new Delta(oldNotif, newNotif));
        // Every delivery reports DISPATCHED; this handler never records any other outcome.
        ctx.recordOutcome(name, DispatchContext.Outcome.DISPATCHED);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** All {@code (old, current)} deltas passed to {@link #handleAlert}. */
    public List<Delta> getReceived() {
        // Returns the live list, not a copy, so later deliveries appear in it. Iterating it walks
        // a snapshot.
        return received;
    }

    /**
     * Semantic types a {@link DefaultAlertNotificationComparator} derives for
     * the received deltas, in order; one delta may yield several types.
     */
    public List<AlertNotificationType> getComputedTypes() {
        // Recomputed from the current list on every call; an UNCHANGED delta still adds its type.
        return received.stream()
                .flatMap(d -> DIFF.diff(d.old(), d.current()).stream())
                .toList();
    }

    /** Reset recorded deltas between assertions. */
    public void clearReceived() {
        // Clearing shifts positions, so baselines taken from getComputedTypes().size() before the
        // call no longer apply.
        received.clear();
    }
}
