/*
 * Opens a UsbComm device found by vendor and product ID, writes one byte and reads it back
 * untimed.
 */
package org.galvirio.ccs.drivers.usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

public class UsbCommTest {

    /** A read without a timeout leaves no interrupt pending on the caller. */
    @Test
    public void untimedReadLeavesNoInterrupt() throws Exception {
        UsbComm comm = new UsbComm();
        comm.findDevice(0x1234, 0x5678, null);
        comm.open(0, 0, false);
        try {
            comm.write(new byte[]{7});
            assertEquals(1, comm.read(new byte[1], 0));
            // Thread.interrupted() also clears the flag, so none leaks to later tests.
            assertFalse(Thread.interrupted());
        } finally {
            comm.close();
        }
    }
}
