package org.galvirio.ccs.messaging.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.LockSupport;

import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Holds back the messages a dispatcher sends out so that their volume keeps to a rate: a
 * burst of up to {@code burstMB} megabytes passes at once, beyond it messages wait until the
 * rate of {@code rateMBps} megabytes a second has made room for them.
 */
public class Throttle {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.messaging.throttle");
    private static final double MB = 1_000_000.;
    private final Dispatcher dispatcher;
    private final String id;
    private final double burst;
    private final double rate;
    private double available;
    private long last = System.nanoTime();

    /**
     * @param dispatcher the dispatcher whose outgoing messages are throttled
     * @param id the name under which delays are reported
     * @param burstMB the volume, in megabytes, that may pass at once
     * @param rateMBps the sustained rate, in megabytes a second
     */
    public Throttle(Dispatcher dispatcher, String id, int burstMB, int rateMBps) {
        this.dispatcher = dispatcher;
        this.id = id;
        this.burst = burstMB * MB;
        this.rate = rateMBps * MB / 1e9;
        this.available = burst;
    }

    /** Returns once the message may be sent, waiting as long as the rate asks. */
    public synchronized void process(BusMessage message) {
        long now = System.nanoTime();
        available = Math.min(burst, available + (now - last) * rate);
        last = now;
        available -= sizeOf(message);
        if (available < 0) {
            long wait = (long) (-available / rate);
            log.fine(id + ": holding a message of " + dispatcher + " for " + wait / 1_000_000 + " ms");
            LockSupport.parkNanos(wait);
            last = now + wait;
            available = 0;
        }
    }

    /** The volume of a message: its payload's length when that is raw bytes, else its serialized length. */
    private static long sizeOf(BusMessage message) {
        if (message.getObject() instanceof byte[]) {
            return ((byte[]) message.getObject()).length;
        }
        long[] count = new long[1];
        try (ObjectOutputStream out = new ObjectOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
                count[0]++;
            }

            @Override
            public void write(byte[] b, int off, int len) {
                count[0] += len;
            }
        })) {
            out.writeObject(message);
        } catch (IOException x) {
            throw new IllegalArgumentException("Message cannot be sized: " + message, x);
        }
        return count[0];
    }
}
