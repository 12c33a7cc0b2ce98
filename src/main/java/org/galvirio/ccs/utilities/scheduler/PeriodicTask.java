package org.galvirio.ccs.utilities.scheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * A task run by a {@link Scheduler} at a period, from {@link #start()} until {@link #stop()}. A
 * run that throws is logged at the task's level; the task then goes on running, unless it was made
 * to stop at its first failure.
 */
public class PeriodicTask {

    private final Scheduler scheduler;
    private final Runnable task;
    private final boolean continueOnFailure;
    private final String name;
    private final Level failureLevel;
    private final long period;
    private final TimeUnit unit;
    private ScheduledFuture<?> future;

    /**
     * @param continueOnFailure whether the task goes on running after a run that throws
     * @param name the task's name, for the log
     * @param failureLevel the level at which a failed run is logged
     */
    public PeriodicTask(Scheduler scheduler, Runnable task, boolean continueOnFailure, String name, Level failureLevel, long period, TimeUnit unit) {
        this.scheduler = scheduler;
        this.task = task;
        this.continueOnFailure = continueOnFailure;
        this.name = name;
        this.failureLevel = failureLevel;
        this.period = period;
        this.unit = unit;
    }

    public synchronized void start() {
        if (future == null) {
            future = scheduler.getExecutor().scheduleAtFixedRate(this::runOnce, 0, period, unit);
        }
    }

    public synchronized void stop() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    private void runOnce() {
        try {
            task.run();
        } catch (RuntimeException x) {
            scheduler.getLogger().log(failureLevel, "Periodic task " + name + " failed", x);
            if (!continueOnFailure) {
                throw x;
            }
        }
    }
}
