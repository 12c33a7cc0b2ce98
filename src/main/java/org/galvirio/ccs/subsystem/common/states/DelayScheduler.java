package org.galvirio.ccs.subsystem.common.states;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Seam to decouple {@link DebounceStateChangeListener} from any specific timer.
 * <p>
 * Schedules a task for execution after a delay; cancelling the returned
 * future should keep a task that has not yet started from running.
 */
@FunctionalInterface
public interface DelayScheduler {

    /**
     * Called with the debounce gate held for delayed commits, and without it for immediate
     * deliveries.
     */
    ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);
}
