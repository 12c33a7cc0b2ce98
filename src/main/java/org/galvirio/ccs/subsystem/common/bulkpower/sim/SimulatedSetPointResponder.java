package org.galvirio.ccs.subsystem.common.bulkpower.sim;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.subsystem.common.bulkpower.SetPointResponder;

/**
 * Simulated hardware applier. {@link #applySetPoint(double)} sleeps for a
 * configurable, variable duration drawn as
 * {@code expectedApplyTimeMillis ± applyTimeVariability}. A re-entrancy guard
 * logs a severe message if two apply calls ever overlap.
 *
 * <p>An apply request whose value equals the most recently applied one is
 * skipped before the sleep fires.
 */
public class SimulatedSetPointResponder implements SetPointResponder {

    private static final Logger LOG = Logger.getLogger(SimulatedSetPointResponder.class.getName());
    private static final String CATEGORY = "BulkPower";
    /**
     * Floor for the drawn duration, so a large negative offset never yields a zero or negative
     * sleep.
     */
    private static final long MIN_APPLY_MILLIS = 1L;

    /** Mean simulated apply duration. */
    @ConfigurationParameter(category = CATEGORY, units = "ms",
            description = "Mean simulated duration of a hardware set-point apply")
    private volatile long expectedApplyTimeMillis = 2000L;

    /** Spread around {@link #expectedApplyTimeMillis}; draw is expected ± variability. */
    @ConfigurationParameter(category = CATEGORY, units = "ms",
            description = "Spread around the expected apply time; the draw is expected +/- this")
    private volatile long applyTimeVariability = 500L;

    private final Random random = new Random();
    private final AtomicInteger concurrentCalls = new AtomicInteger();

    private volatile Double lastApplied;
    private volatile int maxConcurrent;
    private volatile int skippedAsEqual;

    @Override
    public void applySetPoint(double hwSetPoint) throws InterruptedException {
        // If the new set point equals the one we already hold,
        // do not even start "hardware".
        Double applied = lastApplied;
        // Exact double comparison after unboxing. If -20.0 is applied and -20.0 is requested
        // again, the call returns at once and skippedAsEqual rises by one.
        if (applied != null && applied == hwSetPoint) {
            skippedAsEqual++;
            LOG.log(Level.INFO, "Set point {0} already applied; skipping the hardware call", hwSetPoint);
            return;
        }

        // Incremented before the sleep and decremented in finally, so an interrupted or failed
        // call still releases its count.
        int concurrent = concurrentCalls.incrementAndGet();
        // Locking makes the read-compare-write of maxConcurrent atomic across overlapping callers.
        synchronized (this) {
            if (concurrent > maxConcurrent) {
                maxConcurrent = concurrent;
            }
        }
        try {
            if (concurrent > 1) {
                // The coalescing listener must never let two applies overlap.
                LOG.log(Level.SEVERE,
                        "MUTUAL EXCLUSION VIOLATED: {0} concurrent applies", concurrent);
            }
            long millis = drawApplyMillis();
            LOG.log(Level.INFO, "Applying set point {0} (simulated {1} ms)",
                    new Object[]{hwSetPoint, millis});
            // If interrupted, this throws and lastApplied keeps its old value.
            Thread.sleep(millis);
            lastApplied = hwSetPoint;
        } finally {
            concurrentCalls.decrementAndGet();
        }
    }

    long drawApplyMillis() {
        // A negative variability is treated as zero.
        long spread = Math.max(0L, applyTimeVariability);
        // The upper bound of nextLong is exclusive, so the +1 makes the range inclusive. With 2000
        // ± 500, the draw lies in 1500..2500.
        long offset = spread == 0L ? 0L : random.nextLong(-spread, spread + 1L);
        // With an expected time of 100 and a spread of 500, a draw of -400 is raised to 1.
        return Math.max(MIN_APPLY_MILLIS, expectedApplyTimeMillis + offset);
    }

    @Override
    public Double getLastApplied() {
        return lastApplied;
    }

    @Command(type = Command.CommandType.QUERY)
    public int getMaxConcurrent() {
        return maxConcurrent;
    }

    @Command(type = Command.CommandType.QUERY)
    public int getSkippedAsEqual() {
        return skippedAsEqual;
    }

    public void setExpectedApplyTimeMillis(long expectedApplyTimeMillis) {
        this.expectedApplyTimeMillis = expectedApplyTimeMillis;
    }

    public long getExpectedApplyTimeMillis() {
        return expectedApplyTimeMillis;
    }

    public void setApplyTimeVariability(long applyTimeVariability) {
        this.applyTimeVariability = applyTimeVariability;
    }

    public long getApplyTimeVariability() {
        return applyTimeVariability;
    }
}
