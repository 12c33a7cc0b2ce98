/*
 * Measures how long each call to Throttle.process takes when fed messages of different byte sizes,
 * checking that the throttle holds the caller back by expected amounts. A nanosecond timestamp is
 * taken before the first call and after each call. The check step then compares the gap between
 * consecutive timestamps with expected millisecond delays, within a margin of 50 ms.
 */
package org.galvirio.ccs.messaging.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import org.junit.Assert;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.bus.messages.BusMessage;

public class ThrottleTest {
    
    public ThrottleTest() {
    }
    
    @BeforeAll
    public static void setUpClass() {
    }
    
    @AfterAll
    public static void tearDownClass() {
    }
    
    @BeforeEach
    public void setUp() {
    }
    
    @AfterEach
    public void tearDown() {
    }

    @Test
    public void testProcess() {
        final Random rand = new Random();
        byte[] b1 = new byte[1_000_000];
        rand.nextBytes(b1);
        // Each payload is filled with random bytes of the given length.
        final BusMessage m1 = new Message(b1);
        
        byte[] b2 = new byte[2_000_000];
        rand.nextBytes(b2);
        final BusMessage m2 = new Message(b2);
        
        byte[] b3 = new byte[3_000_000];
        rand.nextBytes(b3);
        final BusMessage m3 = new Message(b3);
        
        byte[] b4 = new byte[4_000_000];
        rand.nextBytes(b4);
        final BusMessage m4 = new Message(b4);
        
        byte[] b6 = new byte[6_000_000];
        rand.nextBytes(b6);
        final BusMessage m6 = new Message(b6);
        
        byte[] b10 = new byte[10_000_000];
        rand.nextBytes(b10);
        final BusMessage m10 = new Message(b10);
        
        final List<Long> out = new ArrayList<>(100);
        Dispatcher d = new MultiQueueDispatcher("");
        // The numeric arguments 5 and 30 fix the delays listed in the final check.
        Throttle throttle = new Throttle(d, "AlertID", 5, 30);
        mark(out);
        
        throttle.process(m1);
        mark(out);
        throttle.process(m2);
        mark(out);
        throttle.process(m3);
        mark(out);
        throttle.process(m1);
        mark(out);
        throttle.process(m6);
        mark(out);
        // This 100 ms pause falls inside the last measured gap, so the expected 133 ms for m4
        // includes it.
        LockSupport.parkNanos(100_000_000);
        
        throttle.process(m4);
        mark(out);
        
        // Expected gaps pair with the process calls in order m1, m2, m3, m1, m6, then the pause
        // together with m4.
        check(out, new int[] {0, 0, 33, 33, 200, 133});

    }
 
    private void mark(List<Long> out) {
        out.add(System.nanoTime());
    }
    
    private void check(List<Long> out, int[] expected) {
        for (int i=0; i < expected.length; ++i) {
            // Each gap is the difference of consecutive nanosecond timestamps, divided down to
            // whole milliseconds.
            int delay = (int) (out.get(i+1) - out.get(i)) / 1_000_000;
            // The margin is strict, so an expected 33 ms accepts measured gaps from 0 to 82 ms,
            // since |33 - d| must stay below 50.
            Assert.assertTrue("Delay " + i + ": expected " + expected[i] + ", actual " + delay, Math.abs(expected[i]-delay) < 50);
        }
        // Clearing lets the same list be reused for another sequence of marks.
        out.clear();
    }
    
    /**
     * Minimal bus message wrapping the given byte array; encoding returns the object unchanged.
     */
    private static class Message extends BusMessage<Serializable,Serializable>
    {
        Message(byte[] data) {
            super(Serializable.class, data, "none");
        }
        
        @Override
        protected Serializable encodeObject(Serializable obj) {
            return obj;
        }
    }
}
