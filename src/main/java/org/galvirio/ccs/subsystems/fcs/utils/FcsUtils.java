package org.galvirio.ccs.subsystems.fcs.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByAutochangerLatch;
import org.galvirio.ccs.subsystems.fcs.common.FilterLatch;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * Helpers of the filter changer: waits, parallel runs, bit and integer conversions.
 */
public final class FcsUtils {

    private static final Logger FCSLOG = Logger.getLogger(FcsUtils.class.getName());

    /** The filter changer's logger, for the parts that log through these utilities. */
    public static final org.galvirio.ccs.utilities.logging.Logger log = org.galvirio.ccs.subsystems.fcs.FCSCst.FCSLOG;

    /** Threads of the parallel runs; the tasks wait on hardware, so they get threads of their own. */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fcs-parallel");
        t.setDaemon(true);
        return t;
    });

    private FcsUtils() {
    }

    /**
     * Sleeps; an interruption ends the action that sleeps.
     *
     * @param millis the time to sleep, in ms
     * @param who what sleeps, for the message
     */
    public static void sleep(long millis, String who) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new FcsHardwareException(who + " was interrupted while sleeping.", ex);
        }
    }

    /**
     * Runs the tasks at the same time and returns when all have ended; the first exception thrown
     * by a task is thrown again.
     */
    public static void parallelRun(Runnable... tasks) {
        AsyncTasks all = asyncRun();
        for (Runnable task : tasks) {
            all.asyncRun(task);
        }
        all.await();
    }

    /** A group of tasks to start one by one and to wait for together. */
    public static AsyncTasks asyncRun() {
        return new AsyncTasks();
    }

    /** Tasks started in the background, waited for by {@link #await()}. */
    public static final class AsyncTasks {

        private final List<CompletableFuture<Void>> futures = new ArrayList<>();

        private AsyncTasks() {
        }

        /** Starts the task in the background. */
        public void asyncRun(Runnable task) {
            futures.add(CompletableFuture.runAsync(task, EXECUTOR));
        }

        /** Waits for the end of all the tasks; the first exception thrown by one is thrown again. */
        public void await() {
            RuntimeException first = null;
            for (CompletableFuture<Void> f : futures) {
                try {
                    f.join();
                } catch (CompletionException ex) {
                    if (first == null) {
                        Throwable cause = ex.getCause();
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        first = cause instanceof RuntimeException ? (RuntimeException) cause : ex;
                    }
                }
            }
            if (first != null) {
                throw first;
            }
        }
    }

    /** Logs how long the enclosed block took, when it closes. */
    public static class AutoTimed implements AutoCloseable {

        private final String name;
        private final long start = System.currentTimeMillis();

        public AutoTimed(String name) {
            this.name = name;
        }

        @Override
        public void close() {
            FCSLOG.fine(() -> name + " took " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Runs the action and tests the condition until it holds, at most for the timeout.
     *
     * @return whether the condition held before the timeout
     */
    public static boolean waitCondition(BooleanSupplier condition, Runnable action, String name, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            if (action != null) {
                action.run();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                FCSLOG.warning(() -> name + ": condition not met after " + timeoutMillis + " ms");
                return false;
            }
            sleep(10, name);
        }
    }

    /**
     * Runs the action, if any, and tests the condition every {@code delay} ms until it holds.
     *
     * @throws RejectedCommandException with the error message when the timeout is reached first
     */
    public static void checkAndWaitConditionWithTimeoutAndFixedDelay(BooleanSupplier condition, Runnable action,
            String name, String errorMessage, long timeoutMillis, long delayMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            if (action != null) {
                action.run();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() >= end) {
                throw new RejectedCommandException(errorMessage);
            }
            sleep(delayMillis, name);
        }
    }

    /** Refuses a value that is not strictly positive. */
    public static void checkPositive(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(value + " should be > 0");
        }
    }

    /** The step of a ramp from the initial to the final value, of the increment's size. */
    public static int getSignedStepHeight(int initialValue, int finalValue, int increment) {
        return finalValue >= initialValue ? Math.abs(increment) : -Math.abs(increment);
    }

    /**
     * The next value of a ramp: one step from the current value, but never past the final value.
     */
    public static int computeNewCurrentValue(int stepHeight, int currentValue, int finalValue) {
        int next = currentValue + stepHeight;
        if (stepHeight > 0 ? next >= finalValue : next <= finalValue) {
            return finalValue;
        }
        return next;
    }

    /** The word with the given bit cleared. */
    public static int force2zero(int word, int bit) {
        return word & ~(1 << bit);
    }

    /** The word with the given bit set. */
    public static int force2one(int word, int bit) {
        return word | (1 << bit);
    }

    /** The signed 8-bit integer of an unsigned 8-bit value; a negative value is kept. */
    public static byte convertInteger8(long unsigned8) {
        if (unsigned8 > 0xFF || unsigned8 < Byte.MIN_VALUE) {
            throw new IllegalArgumentException(unsigned8 + " is not an 8-bit value");
        }
        return (byte) unsigned8;
    }

    /** The signed 16-bit integer of an unsigned 16-bit value; a negative value is kept. */
    public static short convertInteger16(long unsigned16) {
        if (unsigned16 > 0xFFFF || unsigned16 < Short.MIN_VALUE) {
            throw new IllegalArgumentException(unsigned16 + " is not a 16-bit value");
        }
        return (short) unsigned16;
    }

    /**
     * Refuses a name that is none of the carousel's sockets {@code socket1..socket5}; the empty
     * name and {@code AC} (the autochanger) are accepted.
     */
    public static void checkSocketName(String name) {
        if (!(name.isEmpty() || "AC".equals(name) || name.matches("socket[1-5]"))) {
            throw new IllegalArgumentException(name + " is not a valid socket name: socket1..socket5, AC or empty");
        }
    }

    /** The index of the object that holds the byte of a safety-PLC gateway: four bytes an object. */
    public static int returnPlutoIndex(int byteNumero) {
        return 0x6000 + byteNumero / 4;
    }

    /** The subindex of the byte of a safety-PLC gateway in its object, from 1. */
    public static int returnPlutoSubindex(int byteNumero) {
        return byteNumero % 4 + 1;
    }

    /** The status of a latch read by its three sensors. */
    public static StatusDataPublishedByAutochangerLatch createStatusDataPublishedByLatch(FilterLatch latch) {
        StatusDataPublishedByAutochangerLatch status = new StatusDataPublishedByAutochangerLatch();
        status.setName(latch.getName());
        status.setLockSensorValue(latch.getLockSensor().getDigitalValue() == 1);
        status.setUnlockSensorValue(latch.getUnlockSensor().getDigitalValue() == 1);
        status.setFilterPresenceSensorValue(latch.getFilterPresenceSensor().getDigitalValue() == 1);
        status.setLockStatus(latch.getLockStatus());
        status.setControllerInFault(latch.isControllerInFault());
        status.setInError(latch.getLockStatus() == FcsEnumerations.LockStatus.ERROR);
        return status;
    }
}
