/*
 * Reports bit changes on a digital I/O card's three input registers. An interrupt callback
 * snapshots the registers into an unbounded queue, and the main thread takes each snapshot and
 * prints it with the bits that differ from the previous one. On shutdown, a hook enqueues a poison
 * record and then blocks until the main loop has detached the interrupt and set the detached flag
 * under the monitor's lock.
 */
package org.galvirio.ccs.drivers.iocard.utility;

import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedTransferQueue;

import org.galvirio.ccs.drivers.iocard.AccesDio;

public final class MonitorDIO {

    private final AccesDio dioCard;
    /**
     * The previous register values, which are XORed with new readings so that set bits mark the
     * lines that changed.
     */
    private int oldA;
    private int oldB;
    private int oldC;
    /**
     * Read and written only while holding the monitor's lock, so the shutdown hook sees the main
     * thread's update.
     */
    private boolean detached;
    private final BlockingQueue<RegisterData> dataQueue;

    private static final class RegisterData {

        public final int a;
        public final int b;
        public final int c;
        /**
         * When true, the record carries no readings and tells the consumer loop to stop.
         */
        public final boolean poison;

        public RegisterData(int a, int b, int c, boolean poison) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.poison = poison;
        }
    }

    private MonitorDIO() {
        oldA = 0;
        oldB = 0;
        oldC = 0;
        dataQueue = new LinkedTransferQueue<>();
        dioCard = new AccesDio(-1, -1);
    }

    public void logStateChange(final int regA, final int regB, final int regC) {
        String current = String.format("A %02x B %02x C %02x", regA, regB, regC);
        // For example, an old A of 0x05 and a new A of 0x07 give a change of 0x02.
        String changes = String.format("A %02x B %02x C %02x", regA ^ oldA, regB ^ oldB, regC ^ oldC);
        System.out.format("State at %s %s changes %s%n", Instant.now(), current, changes);
        oldA = regA;
        oldB = regB;
        oldC = regC;
    }

    // Interrupt callback, looked up by name in attachToDIO
    private void stateChangeListener(int channel, Object payload) {
        dataQueue.add(new RegisterData(dioCard.dioInp(0), dioCard.dioInp(1), dioCard.dioInp(2), false));
    }

    public void attachToDIO() {
        dioCard.dioConfig(0x0f);
        // Seeding these before the interrupt is attached makes the first logged change relative to
        // the state at startup.
        oldA = dioCard.dioInp(0);
        oldB = dioCard.dioInp(1);
        oldC = dioCard.dioInp(2);
        dioCard.attachInt(7, this, "stateChangeListener", null);
        System.err.format("Configuration reg = %02x%n", dioCard.readB(3));
    }

    public void detachFromDIO() {
        dioCard.detachInt();
    }

    public BlockingQueue<RegisterData> getDataQueue() {
        return dataQueue;
    }

    public static void main(String[] args) {
        final MonitorDIO monitor = new MonitorDIO();
        monitor.attachToDIO();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Add a poison message
                monitor.getDataQueue().add(new RegisterData(0, 0, 0, true));
                // The hook blocks here so that the JVM does not finish exiting before the
                // interrupt has been detached.
                synchronized (monitor) {
                    try {
                        while (!monitor.detached) {
                            monitor.wait();
                        }
                    } catch (InterruptedException ignored) { }
                }
            }
        });
        System.err.println("Ready.");
        try {
            while (true) {
                RegisterData data = monitor.getDataQueue().take();
                if (data.poison) {
                    break;
                }
                monitor.logStateChange(data.a, data.b, data.c);
            }
        } catch (InterruptedException e) {
            // Just escape
        } finally {
            monitor.detachFromDIO();
            System.err.println("\nDone.");
            // The notifyAll wakes the shutdown hook waiting on the detached flag.
            synchronized (monitor) {
                monitor.detached = true;
                monitor.notifyAll();
            }
        }
    }
}
