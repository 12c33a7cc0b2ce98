/*
 * Manual check of ADSDriver against a live connection: it opens the driver, gets a handle for the
 * variable "byByte", reads it, writes four bytes and reads it again. It then takes five change
 * notifications and releases the handle twice to see which exception the second release raises.
 * Results are printed rather than asserted, so a person must read the output.
 */
package org.galvirio.ccs.drivers.ads.test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Ignore;
import org.junit.Test;
import org.galvirio.ccs.drivers.ads.ADSDriver;
import org.galvirio.ccs.drivers.ads.Notification;
import org.galvirio.ccs.drivers.ads.VariableHandle;
import org.galvirio.ccs.drivers.commons.DriverException;

public class ADSDriverTest
{

    /**
     * Ignored so normal test runs skip it; it needs a reachable device to open.
     */
    @Ignore("Run by hand only.")
    @Test
    public void testAll()
            throws Exception
    {
        ADSDriver driver = new ADSDriver("203.0.113.10.1.1");
        driver.open("203.0.113.20.1.1", "192.168.10.40");

        VariableHandle varHandle = driver.getVariableHandle("byByte");

        ByteBuffer value = varHandle.createBuffer();
        // Each check below only prints a message, so a failed check never fails the test.
        if (value.order() != ByteOrder.LITTLE_ENDIAN) {
            System.out.println("Wrong byte order on ByteBuffer returned by createBuffer().");
        }
        if (value.capacity() != 1028) {
            System.out.println("Wrong size of ByteBuffer returned by createBuffer().");
        }

        value = driver.readVariable(varHandle);
        if (value.order() != ByteOrder.LITTLE_ENDIAN) {
            System.out.println("Wrong byte order on ByteBuffer returned by readVariable().");
        }
        System.out.format("Read %d bytes from variable 'byByte'.%n   ", value.capacity());
        // Absolute get(i) leaves the position unchanged, and only the first eight bytes are shown.
        for (int i = 0; i < 8; i++) {
            System.out.format(" %d", value.get(i));
        }
        System.out.println(" ...");

        // Relative puts then overwrite bytes 0 to 3 with 10, 9, 8, 7, while the remaining bytes
        // keep the values just read.
        value.position(0);
        value.put((byte) 10).put((byte) 9).put((byte) 8).put((byte) 7);
        driver.writeVariable(varHandle, value);

        // A successful write should show 10 9 8 7 as the first four bytes here.
        value = driver.readVariable(varHandle);
        System.out.format("Re-read %d bytes from variable 'byByte' after writing.%n   ", value.capacity());
        for (int i = 0; i < 8; i++) {
            System.out.format(" %d", value.get(i));
        }
        System.out.println(" ...");
        System.out.println();

        driver.requestNotifications(varHandle, Duration.ZERO,
                                    Duration.ofSeconds(2), true);
        // Exactly five notifications are taken, then the subscription is cancelled before the
        // handle is released.
        for (int j = 0; j < 5; j++) {
            Notification notice
                    = driver.takeNotification();
            value = notice.getData();
            // Byte order is checked only on the first notification, j == 0.
            if (value.order() != ByteOrder.LITTLE_ENDIAN && j == 0) {
                System.out.println("Wrong byte order in ByteBuffer containing notice data.");
            }
            System.out.format("Notif handle %d, variable %s, ",
                              notice.getNotificationHandle(),
                              notice.getVariableHandle().getName());
            System.out.format("%d bytes:", value.capacity());
            for (int i = 0; i < 8; i++) {
                System.out.format(" %d", value.get(i));
            }
            System.out.println(" ...");
        }
        driver.cancelNotifications(varHandle);
        System.out.println();

        driver.releaseVariableHandle(varHandle);
        // A second release of the same handle should raise BadVarHandleException; any other
        // DriverException is reported as the wrong kind.
        try {
            driver.releaseVariableHandle(varHandle);
            System.out.println("Double-freeing the var handle passed unnoticed.");
        } catch (ADSDriver.BadVarHandleException exc) {
            System.out.println("Double-freeing the var handle caused the right kind of exception.");
        } catch (DriverException exc) {
            System.out.println("Double-freeing the var handle caused the WRONG kind of exception.");
        }

        driver.close();
    }

}
