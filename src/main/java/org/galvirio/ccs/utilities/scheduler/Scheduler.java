package org.galvirio.ccs.utilities.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A named pool of daemon threads that runs tasks after a delay or at a period. A task that
 * throws is logged to the scheduler's logger.
 */
public class Scheduler {

    private final ScheduledExecutorService executor;
    private volatile Logger logger;

    public Scheduler(String name, int nThreads) {
        AtomicInteger count = new AtomicInteger();
        this.logger = Logger.getLogger(Scheduler.class);
        this.executor = new ScheduledThreadPoolExecutor(nThreads, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    Logger getLogger() {
        return logger;
    }

    /** Runs the task once, after the delay. */
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException x) {
                logger.error("Scheduled task failed", x);
            }
        }, delay, unit);
    }

    ScheduledExecutorService getExecutor() {
        return executor;
    }
}
