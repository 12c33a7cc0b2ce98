/*
 * Runs ADSDriver against a live PLC reached through the three connection constants, so it only
 * works on a host that can reach that controller. testAPI reports problems by printing them, not
 * by failing. testCommandHandshake asserts on the PLC's acknowledgement. Both tests follow the
 * same order of calls: construct the driver with the local id, open it to the remote id and IP,
 * obtain variable handles by name, read, write or subscribe through those handles, then close. The
 * two tests share only the constants.
 */
package org.galvirio.ccs.drivers.ads;

import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * These are not really unit tests; they exercise the ADSDriver against an actual Beckhoff PLC controller
 * and must be run manually.  Note that the tests can only run when the machine that is hosting the ADSDriver
 * is connected to the same LAN and ADS segment as the Beckhoff PLC controller.
 */
@Tag("manual")
public class ADSDriverManualTest {

    /**
     * The local id goes to the ADSDriver constructor. The remote id and IP address are passed to
     * open().
     */
    private static final String LOCAL_AMS_NETID = "203.0.113.10.1.1";
    private static final String REMOTE_AMS_NETID = "203.0.113.20.1.1";
    private static final String REMOTE_IP_ADDRESS = "192.168.10.40";

    /**
     * Exercise all of the APIs in the ADSDriver in one test against a live PLC subsystem.
     */
    @Test
    public void testAPI() throws Exception {
        ADSDriver driver = new ADSDriver(LOCAL_AMS_NETID);
        driver.open(REMOTE_AMS_NETID, REMOTE_IP_ADDRESS);

        VariableHandle varHandle = driver.getVariableHandle("byByte");
        ByteBuffer value = varHandle.createBuffer();
        // These checks print instead of asserting, so a wrong byte order or size is reported
        // without stopping the run. A capacity of 1028 is what this test expects for the PLC
        // variable 'byByte'.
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
        // Absolute get(i) reads the first eight bytes without moving the buffer position.
        for (int i=0; i<8; i++) {
            System.out.format(" %d", value.get(i));
        }
        System.out.println(" ...");

        // The puts below are relative, so the position is reset to make them overwrite bytes 0 to
        // 3 of the value just read; the rest of the buffer keeps the values read from the PLC.
        value.position(0);
        value.put((byte) 10).put((byte) 9).put((byte) 8).put((byte) 7);
        driver.writeVariable(varHandle, value);

        value = driver.readVariable(varHandle);
        System.out.format("Re-read %d bytes from variable 'byByte' after writing.%n   ", value.capacity());
        for (int i=0; i<8; i++) {
            System.out.format(" %d", value.get(i));
        }
        System.out.println(" ...");
        System.out.println();

        driver.requestNotifications(varHandle, Duration.ZERO, Duration.ofSeconds(2), true);
        // Five notices are consumed from the driver before the subscription is cancelled.
        for (int j=0; j<5; j++) {
            Notification notice = driver.takeNotification();
            value = notice.getData();
            // Byte order is reported only for the first notice, so the message prints at most
            // once.
            if (value.order() != ByteOrder.LITTLE_ENDIAN && j==0) {
                System.out.println("Wrong byte order in ByteBuffer containing notice data.");
            }
            System.out.format("Notif handle %d, variable %s, ", notice.getNotificationHandle(),
                    notice.getVariableHandle().getName());
            System.out.format("%d bytes:", value.capacity());
            for (int i=0; i<8; i++) {
                System.out.format(" %d", value.get(i));
            }
            System.out.println(" ...");
        }

        // Notifications are cancelled while the handle is still valid, before it is released
        // below.
        driver.cancelNotifications(varHandle);
        System.out.println();

        driver.releaseVariableHandle(varHandle);
        // Releasing an already released handle is expected to throw. The specific
        // BadVarHandleException is caught first so that the general DriverException handler only
        // reports other failures.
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

    /**
     * Write a ChangeAxisEnable command to the PLC and check the acknowledgement it sends back.
     */
    @Test
    public void testCommandHandshake() throws Exception {
        ADSDriver ADS = new ADSDriver(LOCAL_AMS_NETID);
        ADS.open(REMOTE_AMS_NETID, REMOTE_IP_ADDRESS);
        UUID uuid = UUID.randomUUID();
        int sequence = 0;
        VariableHandle plcenable = ADS.getVariableHandle("inChangeAxisEnable");
        VariableHandle plcack = ADS.getVariableHandle("ackChangeAxisEnable");
        ADS.requestNotifications(plcack, Duration.ZERO, Duration.ZERO, true);
        // The result is ignored; the call returns after at most two seconds.
        ADS.pollNotification(2, TimeUnit.SECONDS); // Consume the notification for the initial value so there's no leakover.

        ChangeAxisEnable jenable = new ChangeAxisEnable("+X", true);
        // The class's serial version UID is written into the command, and the acknowledgement must
        // carry the same number back.
        long serialID = ObjectStreamClass.lookup(ChangeAxisEnable.class).getSerialVersionUID();
        ByteBuffer outdata = plcenable.createBuffer();
        int outAckCode = 0;
        // The cast keeps only the low 32 bits of the epoch milliseconds. The check below compares
        // against this same truncated int, so wrap-around does not affect it.
        int outDtime = (int) Instant.now().toEpochMilli();
        int outSeq = sequence++;
        // "+X" maps to axis index 1; any other axis name maps to 2.
        int axisIndex = (jenable.getAxisName().equals("+X") ? 1 : 2);
        byte enable = (jenable.isEnabled() ? (byte) 1 : (byte) 0);
        // Field order is UUID low half, UUID high half, dtime, sequence, class version, ack code,
        // axis index, enable flag. That adds up to 8+8+4+4+8+4+4+1 = 41 bytes.
        outdata.putLong(uuid.getLeastSignificantBits());
        outdata.putLong(uuid.getMostSignificantBits());
        outdata.putInt(outDtime);
        outdata.putInt(outSeq);
        outdata.putLong(serialID);
        outdata.putInt(outAckCode);
        outdata.putInt(axisIndex);
        outdata.put(enable);
        ADS.writeVariable(plcenable, outdata);

        // Waits up to ten seconds for the acknowledgement; null means nothing arrived in that
        // time.
        Notification notice = ADS.pollNotification(10, TimeUnit.SECONDS);
        if (notice==null) {
            fail("No response from the PLC controller.");
            return;
        }
        ByteBuffer ackData = notice.getData();
        // The acknowledgement repeats the command's header fields in the same order. The UUID
        // constructor takes the most significant half first, so the two longs are passed in
        // swapped order.
        long ackUULow = ackData.getLong();
        long ackUUHigh = ackData.getLong();
        UUID ackUUID = new UUID(ackUUHigh, ackUULow);
        int ackDtime = ackData.getInt();
        int ackSeq = ackData.getInt();
        long ackVersion = ackData.getLong();
        int ackAckCode = ackData.getInt();

        // assertAll evaluates every field, so a single run reports all mismatched fields together.
        assertAll("Check of acknowledgement message.",
            () -> assertEquals(uuid,      ackUUID,    "Wrong UUID."),
            () -> assertEquals(outDtime,  ackDtime,   "Wrong dtime."),
            () -> assertEquals(outSeq,    ackSeq,     "Wrong sequence number."),
            () -> assertEquals(serialID,  ackVersion, "Wrong class version."),
            () -> assertEquals(0,         ackAckCode, "Wrong ack code.")
        );
        ADS.close();
    }

}
