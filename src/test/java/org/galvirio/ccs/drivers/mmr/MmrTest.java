/*
 * Opens Mmr with readings injected by system properties and checks a listener first hears that
 * power is on, then receives one eight-value record.
 */
package org.galvirio.ccs.drivers.mmr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class MmrTest {

    @AfterEach
    public void clear() {
        System.clearProperty("org.galvirio.ccs.mmr.T0");
        System.clearProperty("org.galvirio.ccs.mmr.I");
    }

    @Test
    public void streamedRecordsReachTheListener() throws Exception {
        System.setProperty("org.galvirio.ccs.mmr.T0", "-40.5");
        System.setProperty("org.galvirio.ccs.mmr.I", "12");
        // One queue takes every callback in arrival order, so the polls check order as well as
        // content.
        LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        Mmr mmr = new Mmr();
        mmr.addListener(new Mmr.Listener() {
            @Override public void processData(double[] values) { events.add(values); }
            @Override public void setPowered(boolean powered) { events.add(powered); }
            @Override public void setClosed(Exception excp) { events.add(excp); }
        });
        mmr.open(2, "mmr");
        try {
            // poll returns null after ten seconds, which fails the check.
            assertEquals(true, events.poll(10, TimeUnit.SECONDS));
            assertArrayEquals(new double[]{0, -40.5, 0, 0, 0, 0, 0, 12},
                              (double[]) events.poll(10, TimeUnit.SECONDS), 1e-9);
        } finally {
            mmr.close();
        }
    }
}
