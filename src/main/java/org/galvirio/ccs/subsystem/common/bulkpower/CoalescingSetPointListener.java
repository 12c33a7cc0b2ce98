package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;

/**
 * Applies hardware set points in response to bulk-power state-machine events.
 *
 * <h2>Set-point computation</h2>
 * On each {@link BulkPowerStateEvent} the new {@code minSetPoint} is read and
 * combined with the operator's configured {@link #userSetPoint}:
 * <ul>
 *   <li>The effective set point is {@code max(userSetPoint, minSetPoint)}. The
 *       user value acts as a warm floor.</li>
 *   <li>The result is clamped to the physical hardware range {@link #HW_MIN} to
 *       {@link #HW_MAX}.</li>
 *   <li>If {@code minSetPoint} equals the {@code minSetPoint} of the immediately
 *       preceding event, no action is taken.</li>
 * </ul>
 *
 * <h2>Invariants</h2>
 * <ol>
 *   <li><b>Mutual exclusion.</b> At most one hardware apply runs at any time,
 *       per listener instance. Applies are dispatched to a single-threaded
 *       executor.</li>
 *   <li><b>No half-baked pending value.</b> {@link #gate} guards both the
 *       in-flight flag and the pending-valid flag; the worker only clears
 *       {@code inFlight} after observing {@code pendingValid == false} under
 *       the same lock. Under the gate, a submit either starts a new apply or
 *       replaces the pending value — there is no third option.</li>
 * </ol>
 *
 * <h2>Configuration</h2>
 * {@link #userSetPoint} is a {@link ConfigurationParameter} and can also be
 * updated at runtime via {@link #setUserSetPoint(double)}.
 */
public class CoalescingSetPointListener implements HasLifecycle, BulkPowerStateListener {

    private static final Logger LOG = Logger.getLogger(CoalescingSetPointListener.class.getName());
    private static final String CATEGORY = "BulkPower";

    /** Hardware-side floor. Clamp lower bound. */
    private static final double HW_MIN = -60.0;
    /** Hardware-side ceiling. Clamp upper bound. */
    private static final double HW_MAX = 30.0;

    @LookupField(strategy = LookupField.Strategy.TREE)
    BulkPowerStateClient client;

    @LookupField(strategy = LookupField.Strategy.TREE)
    SetPointResponder responder;

    /**
     * Operator-requested warm floor, in Celsius. The applied set point is
     * {@code max(userSetPoint, minSetPoint_from_state)} clamped to the
     * hardware range. Defaults to 0.0.
     */
    @ConfigurationParameter(category = CATEGORY, units = "Celsius",
            description = "Operator-requested set point; the applied value is max(this, the state's minSetPoint)")
    private volatile double userSetPoint = 0.0;

    // Coalescing FSM state, all under `gate`.
    private final Object gate = new Object();
    /**
     * Latest value waiting behind the running apply. It only has meaning while pendingValid is
     * true.
     */
    private double pending;
    private boolean pendingValid;
    /**
     * True from the moment submit claims the worker until the drain loop finds nothing pending.
     * Only the worker clears it.
     */
    private boolean inFlight;

    /**
     * Null until init runs, which is why shutdown checks for null.
     */
    private ExecutorService applyExecutor;

    // Observability counters — never reset.
    private final AtomicLong eventsReceived = new AtomicLong();
    private final AtomicLong appliesStarted = new AtomicLong();
    private final AtomicLong pendingReplaced = new AtomicLong();
    private final AtomicLong maxCallbackNanos = new AtomicLong();

    @Override
    public void init() {
        // The executor is started before registering so that an event delivered as soon as
        // addListener returns already has an executor to dispatch to.
        startApplyExecutor();
        client.addListener(this);
    }

    void startApplyExecutor() {
        // One worker thread means at most one apply runs at a time. As a daemon thread, it does
        // not keep the JVM alive.
        applyExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "bulk-power-setpoint-apply");
            t.setDaemon(true);
            return t;
        });
    }

    /** True iff no apply is in flight and no value is pending. */
    boolean isQuiescent() {
        synchronized (gate) {
            return !inFlight && !pendingValid;
        }
    }

    public void shutdown() {
        if (applyExecutor != null) {
            // Interrupts a running apply and discards tasks that have not started.
            applyExecutor.shutdownNow();
        }
    }

    @Override
    public void onBulkPowerStateEvent(BulkPowerStateEvent previous, BulkPowerStateEvent current) {
        long entered = System.nanoTime();
        try {
            eventsReceived.incrementAndGet();

            // No-change shortcut: compare minSetPoint against the previous event's
            // minSetPoint. If they match, the set point does not need to change.
            if (previous != null && Objects.equals(previous.getMinSetPoint(), current.getMinSetPoint())) {
                // Two null minSetPoints also count as equal. A change to userSetPoint alone never
                // passes this check, so it takes effect only with the next differing minSetPoint.
                LOG.log(Level.FINE, "No change to minSetPoint ({0}); nothing to do", current.getMinSetPoint());
                return;
            }

            Double minSetPoint = current.getMinSetPoint();
            // Reached only when minSetPoint differs from the previous event's.
            if (minSetPoint == null) {
                LOG.log(Level.WARNING, "No minSetPoint for state {0}; leaving the set point unchanged", current.getState());
                return;
            }

            // With userSetPoint 0: minSetPoint -20 gives 0, and 45 is clamped to 30. With
            // userSetPoint -80, minSetPoint -70 gives -70.
            double hwSetPoint = computeHwSetPoint(minSetPoint);
            submit(hwSetPoint);
        } finally {
            recordCallbackDuration(System.nanoTime() - entered);
        }
    }

    /**
     * Warm-floor combination of the operator's {@link #userSetPoint} and the
     * state machine's {@code minSetPoint}, clamped to the hardware range.
     */
    double computeHwSetPoint(double minSetPoint) {
        // If either input is NaN, the result is NaN, and the clamp leaves it NaN.
        double raw = Math.max(userSetPoint, minSetPoint);
        return Math.min(Math.max(raw, HW_MIN), HW_MAX);
    }

    /** Submit a desired hardware set point; holds it as pending if an apply is in flight. */
    private void submit(double hwSetPoint) {
        // While an apply runs, only the newest value is kept. If A is running and B then C arrive,
        // B is replaced and C is applied after A.
        synchronized (gate) {
            if (inFlight) {
                if (pendingValid) {
                    pendingReplaced.incrementAndGet();
                    LOG.log(Level.INFO, "Apply in flight; pending {0} replaced by {1}", new Object[]{pending, hwSetPoint});
                } else {
                    LOG.log(Level.INFO, "Apply in flight; holding {0} as pending", hwSetPoint);
                }
                pending = hwSetPoint;
                pendingValid = true;
                return;
            }
            // inFlight is set before the lock is released, so a concurrent submit becomes pending
            // instead of dispatching a second apply.
            inFlight = true;
        }
        dispatch(hwSetPoint);
    }

    private void dispatch(double hwSetPoint) {
        applyExecutor.execute(() -> runApplyThenDrain(hwSetPoint));
    }

    /**
     * The worker keeps ownership of inFlight across every promoted value. It releases ownership
     * only when it sees no pending value under the gate.
     */
    private void runApplyThenDrain(double first) {
        double hwSetPoint = first;
        while (true) {
            // Runs outside the gate so that submits and queries are not blocked during a long
            // apply.
            applyOnce(hwSetPoint);
            synchronized (gate) {
                if (pendingValid) {
                    hwSetPoint = pending;
                    pendingValid = false;
                    LOG.log(Level.INFO, "Promoting pending set point {0}", hwSetPoint);
                    continue;
                }
                inFlight = false;
                return;
            }
        }
    }

    /**
     * Because the exception is caught, a failing apply still returns to the drain loop, which then
     * clears inFlight or promotes the pending value.
     */
    private void applyOnce(double hwSetPoint) {
        appliesStarted.incrementAndGet();
        long startedAt = System.nanoTime();
        try {
            responder.applySetPoint(hwSetPoint);
            LOG.log(Level.INFO, "Applied set point {0} in {1} ms",
                    new Object[]{hwSetPoint, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)});
        } catch (Exception e) {
            // Drop this attempt; it is not retried.
            LOG.log(Level.SEVERE, e, () -> "Failed to apply set point " + hwSetPoint + "; attempt dropped");
        }
    }

    private void recordCallbackDuration(long nanos) {
        // A lock-free running maximum. Concurrent callbacks cannot lose a larger value.
        maxCallbackNanos.accumulateAndGet(nanos, Math::max);
    }

    // ----- Commands ----------------------------------------------------------

    @Command(type = Command.CommandType.QUERY)
    public Double getLastApplied() {
        // Null until the responder has applied something.
        return responder.getLastApplied();
    }

    @Command(type = Command.CommandType.QUERY)
    public Double getPending() {
        synchronized (gate) {
            // Null when no value is waiting.
            return pendingValid ? pending : null;
        }
    }

    @Command(type = Command.CommandType.QUERY)
    public boolean isApplyInFlight() {
        synchronized (gate) {
            return inFlight;
        }
    }

    @Command(type = Command.CommandType.QUERY)
    public String getCoalescingStats() {
        return "events=" + eventsReceived.get()
                + " appliesStarted=" + appliesStarted.get()
                + " pendingReplaced=" + pendingReplaced.get()
                + " maxCallbackMicros=" + TimeUnit.NANOSECONDS.toMicros(maxCallbackNanos.get());
    }

    /** Maximum onBulkPowerStateEvent duration so far, in microseconds. */
    public long getMaxCallbackMicros() {
        // Truncates, so 1999 ns reads as 1 µs.
        return TimeUnit.NANOSECONDS.toMicros(maxCallbackNanos.get());
    }

    public void setUserSetPoint(double userSetPoint) {
        // Used only by the next computed set point. Setting it does not trigger an apply.
        this.userSetPoint = userSetPoint;
    }

    public double getUserSetPoint() {
        return userSetPoint;
    }
}
