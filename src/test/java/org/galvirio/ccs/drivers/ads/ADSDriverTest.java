/*
 * Unit-tests ADSDriver against a Mockito spy wrapped around MockADSLibrary. The spy lets each test
 * make library calls return a chosen status through setError, and then verify exactly which
 * library calls the driver made. setup gives every test a fresh spy and a freshly opened driver.
 * The tests cover rejection of malformed net ids, open and close bookkeeping, the mapping of
 * library status codes to specific exception types, reuse of variable and notification handles,
 * and delivery of notifications through the callback the driver registers with the library.
 */
package org.galvirio.ccs.drivers.ads;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.drivers.ads.wrapper.AdsNotificationHeader;
import org.galvirio.ccs.drivers.ads.wrapper.AmsAddr;
import org.galvirio.ccs.drivers.ads.wrapper.PAdsNotificationFuncEx;
import org.galvirio.ccs.drivers.commons.DriverException;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

public class ADSDriverTest {

    private static final String LOCAL_AMS_NETID = "1.2.3.4.1.1";
    private static final String REMOTE_AMS_NETID = "5.6.7.8.1.1";
    private static final String REMOTE_IP_ADDRESS = "10.9.8.7";

    /**
     * The spy keeps MockADSLibrary's real behaviour while recording every call, so verify() can
     * count calls. It is replaced before each test.
     */
    private MockADSLibrary ADS;
    private ADSDriver driver;

    @BeforeEach
    public void setup() throws Exception {
        ADS = spy(new MockADSLibrary());
        driver = new ADSDriver(LOCAL_AMS_NETID, ADS);
        driver.open(REMOTE_AMS_NETID, REMOTE_IP_ADDRESS);
        // Verifying these two logger calls here marks them as checked, so later
        // verifyNoMoreInteractions calls do not fail on them. Later tests expect the count to
        // reach four after one further open, or after closing twice.
        verify(ADS, times(2)).setExternalLogger(any());
    }

    @Test
    public void testConstructorNetId() throws Exception {
        // A string that is not a dotted net id must be rejected by the constructor itself, before
        // any open() call.
        assertThrows(DriverException.class, () -> new ADSDriver("bogus", ADS),
                "Accepted bad NetId.");
    }

    @Test
    public void testConstructorPort() throws Exception {
        // With status 1 set through setError, construction must fail with InitializationException
        // rather than a generic error.
        ADS.setError(1);
        assertThrows(ADSDriver.InitializationException.class, () -> new ADSDriver(LOCAL_AMS_NETID, ADS),
                "Didn't check value retruned by AdsPortOpenEx().");
    }

    @Test
    public void testOpenNetId() throws Exception {
        // The driver is closed first, so this exercises open() on a closed driver that rejects the
        // malformed id.
        driver.close();
        assertThrows(DriverException.class, () -> driver.open("bogus", REMOTE_IP_ADDRESS),
                "Accepted bad NetId.");
    }

    @Test
    public void testOpenNormal() throws Exception {
        // A normal open makes exactly these three library calls, each once. Nothing else may
        // appear apart from the logger calls already verified in setup.
        assertAll("Normal open() call.",
            () -> verify(ADS, times(1)).AdsPortOpenEx(),
            () -> verify(ADS, times(1)).AdsSetLocalAddress(any()),
            () -> verify(ADS, times(1)).AdsAddRoute(any(), any())
        );
        verifyNoMoreInteractions(ADS);
    }

    @Test
    public void testOpenNoRoute() {
        driver.close();
        // Status 1 must map to OpenException, while status 6 and status -1 in the next two tests
        // must map to LostContactException.
        ADS.setError(1);
        assertThrows(ADSDriver.OpenException.class, () -> driver.open(REMOTE_AMS_NETID, REMOTE_IP_ADDRESS),
                "Didn't check status code from AdsAddRoute().");
    }

    @Test
    public void testOpenLostContact() {
        driver.close();
        ADS.setError(6);
        Exception exc = assertThrows(ADSDriver.LostContactException.class, () -> driver.open(REMOTE_AMS_NETID, REMOTE_IP_ADDRESS),
                "Didn't check for loss of contact (positive return code).");
        System.out.println("Exception thrown: "+exc);
    }

    @Test
    public void testOpenLostContact2() {
        driver.close();
        ADS.setError(-1);
        Exception exc = assertThrows(ADSDriver.LostContactException.class, () -> driver.open(REMOTE_AMS_NETID, REMOTE_IP_ADDRESS),
                "Didn't check for loss of contact (negative return code).");
        System.out.println("Exception thrown: "+exc);
    }

    @Test
    public void testDoubleOpen() throws Exception {
        // Opening an already open driver must delete and re-add the route. The port and local
        // address from the first open are reused, so AdsPortOpenEx and AdsSetLocalAddress stay at
        // one call each.
        driver.open(REMOTE_AMS_NETID, REMOTE_IP_ADDRESS);
        assertAll("Double open doesn't close first connection.",
            () -> verify(ADS, times(1)).AdsPortOpenEx(),
            () -> verify(ADS, times(1)).AdsSetLocalAddress(any()),
            () -> verify(ADS, times(2)).AdsAddRoute(any(), any()),
            () -> verify(ADS, times(1)).AdsDelRoute(any()),
            () -> verify(ADS, times(4)).setExternalLogger(any())
        );
        verifyNoMoreInteractions(ADS);
    }

    @Test
    public void testDoubleClose() throws Exception {
        testOpenNormal();
        // The second close must not touch the library again, so AdsDelRoute is seen only once.
        driver.close();
        driver.close();
        verify(ADS, times(1)).AdsDelRoute(any());
        verify(ADS, times(4)).setExternalLogger(any());
        verifyNoMoreInteractions(ADS);
    }

    @Test
    public void testNotOpen() throws Exception {
        driver.close();
        VariableHandle dummyVar = mock(VariableHandle.class);
        assertAll("Didn't check for driver not open.",
            // Each check uses a freshly constructed driver that has never been opened.
            () -> {
                ADSDriver drv = new ADSDriver(LOCAL_AMS_NETID, ADS);
                assertThrows(ADSDriver.NotOpenException.class, () -> drv.cancelNotifications(dummyVar),
                        "cancelNotifications");
            },
            () -> {
                ADSDriver drv = new ADSDriver(LOCAL_AMS_NETID, ADS);
                assertThrows(ADSDriver.NotOpenException.class, () -> drv.releaseVariableHandle(dummyVar),
                        "releaseVariableHandle");
            },
            () -> {
                ADSDriver drv = new ADSDriver(LOCAL_AMS_NETID, ADS);
                assertThrows(ADSDriver.NotOpenException.class, () -> drv.readVariable(dummyVar),
                        "readVariable");
            },
            () -> {
                ADSDriver drv = new ADSDriver(LOCAL_AMS_NETID, ADS);
                assertThrows(ADSDriver.NotOpenException.class, () -> drv.writeVariable(dummyVar, ByteBuffer.allocate(1)),
                        "writeVariable");
            },
            () -> {
                ADSDriver drv = new ADSDriver(LOCAL_AMS_NETID, ADS);
                // An empty name still has to yield NotOpenException, which shows the open check
                // comes before any name lookup.
                assertThrows(ADSDriver.NotOpenException.class, () -> drv.getVariableHandle(""),
                        "getVariableHandle");
            },
            () -> {
                ADSDriver drv = new ADSDriver(LOCAL_AMS_NETID, ADS);
                assertThrows(ADSDriver.NotOpenException.class, () -> drv.requestNotifications(dummyVar, Duration.ZERO, Duration.ZERO, true),
                        "requestNotifications");
            }
        );
    }

    @Test
    public void testGetVariableHandle() throws Exception {
        VariableHandle varHandle = driver.getVariableHandle("foo");
        assertNotNull(varHandle, "Got a null VariableHandle.");
        // The mock library reports a size of 4 bytes for "foo" and issues a positive handle value.
        assertAll("Variable handle contents.",
            () -> assertEquals("foo", varHandle.getName()),
            () -> assertEquals(4, varHandle.getVarSize()),
            () -> assertTrue(varHandle.getHandleValue() > 0, "Non-positive variable handle.")
        );
        driver.releaseVariableHandle(varHandle);
        // Once released, the same handle is unknown to the driver, so releasing it again must
        // throw BadVarHandleException.
        assertThrows(ADSDriver.BadVarHandleException.class, () -> driver.releaseVariableHandle(varHandle));
    }

    @Test
    public void testDoubleVarHandle() throws Exception {
        VariableHandle vh1 = driver.getVariableHandle("foo");
        VariableHandle vh2 = driver.getVariableHandle("foo");
        // Identity comparison: a second lookup of the same name must return the cached handle
        // object, not a new one.
        assertTrue(vh1==vh2, "Different VariableHandles returned for the same variable.");
    }

    @Test
    public void testBogusVarHandle() throws Exception {
        testOpenNormal();
        // A mocked handle was never issued by this driver. Every operation must reject it before
        // reaching the library, which verifyNoMoreInteractions below confirms. A null buffer is
        // acceptable for writeVariable because the handle check comes first.
        VariableHandle invalid = mock(VariableHandle.class);
        assertAll("Detecting invalid VariableHandles.",
            () -> assertThrows(ADSDriver.BadVarHandleException.class, () -> driver.releaseVariableHandle(invalid),
                    "release variable handle."),
            () -> assertThrows(ADSDriver.BadVarHandleException.class, () -> driver.readVariable(invalid),
                    "read variable."),
            () -> assertThrows(ADSDriver.BadVarHandleException.class, () -> driver.writeVariable(invalid, null),
                    "write variable."),
            () -> assertThrows(ADSDriver.BadVarHandleException.class, () -> driver.requestNotifications(invalid, Duration.ZERO, Duration.ZERO, false),
                    "notification request."),
            () -> assertThrows(ADSDriver.BadVarHandleException.class, () -> driver.cancelNotifications(invalid),
                    "notification cancellation.")
        );
        verifyNoMoreInteractions(ADS);
    }

    @Test
    public void testADSError0() throws Exception {
        // The same status 1802 maps to a different exception depending on the operation. Lookup
        // gives LookupException, release gives BadVarHandleException, read and write give
        // ReadWriteException, and notification request and cancel give NotificationException.
        ADS.setError(1802);
        assertThrows(ADSDriver.LookupException.class, () -> driver.getVariableHandle("foo"),
                "getVariableHandle() didn't check ADS status code.");
    }

    @Test
    public void testADSError1() throws Exception {
        // The handle is obtained before the error is set, so only the release call sees the
        // failing status.
        VariableHandle vh = driver.getVariableHandle("foo");
        ADS.setError(1802);
        assertThrows(ADSDriver.BadVarHandleException.class, () -> driver.releaseVariableHandle(vh),
                "releaseVariableHandle() didn't check ADS status code.");
    }

    @Test
    public void testADSError2() throws Exception {
        VariableHandle vh = driver.getVariableHandle("foo");
        ADS.setError(1802);
        assertThrows(ADSDriver.ReadWriteException.class, () -> driver.readVariable(vh),
                "readVariable() didn't check ADS status code.");
    }

    @Test
    public void testADSError3() throws Exception {
        VariableHandle vh = driver.getVariableHandle("foo");
        ADS.setError(1802);
        assertThrows(ADSDriver.ReadWriteException.class, () -> driver.writeVariable(vh, ByteBuffer.allocate(4)),
                "writeVariable() didn't check ADS status code.");
    }

    @Test
    public void testADSError4() throws Exception {
        VariableHandle vh = driver.getVariableHandle("foo");
        ADS.setError(1802);
        assertThrows(ADSDriver.NotificationException.class, () -> driver.requestNotifications(vh, Duration.ZERO, Duration.ZERO, false),
                "requestNotifications() didn't check ADS status code.");
    }

    @Test
    public void testADSError5() throws Exception {
        VariableHandle vh = driver.getVariableHandle("foo");
        // A subscription is created before the error is set, so cancelNotifications actually
        // reaches the library and sees the failing status.
        driver.requestNotifications(vh, Duration.ofMillis(20), Duration.ofMillis(256), true);
        ADS.setError(1802);
        assertThrows(ADSDriver.NotificationException.class, () -> driver.cancelNotifications(vh),
                "cancelNotifications() didn't check ADS status code.");
    }

    @Test
    public void testRequestNotifications() throws Exception {
        VariableHandle vh = driver.getVariableHandle("foo");
        // A repeated request for the same variable must return the existing notification handle
        // and make only one library call.
        int nh1 = driver.requestNotifications(vh, Duration.ofMillis(20), Duration.ofMillis(256), true);
        int nh2 = driver.requestNotifications(vh, Duration.ofMillis(20), Duration.ofMillis(256), true);
        assertAll("Duplicate notification requests.",
            () -> assertEquals(nh1, nh2, "Redundant notification requests returned different handles."),
            () -> verify(ADS, times(1)).AdsSyncAddDeviceNotificationReqEx(anyLong(), any(), anyInt(), anyInt(), any(), any(), anyInt(), any())
        );
    }

    @Test
    public void testNotificationQueueing() throws Exception {
        VariableHandle vh = driver.getVariableHandle("foo");
        int nh = driver.requestNotifications(vh, Duration.ofMillis(20), Duration.ofMillis(256), true);
        // The mock library keeps the callback the driver registered. Invoking it stands in for a
        // notice arriving from the PLC, carrying the handle nh so the driver can map it back to
        // vh.
        PAdsNotificationFuncEx callback = ADS.getCurrentCallback();
        MockNotification mnotice = new MockNotification(4321L, nh);
        callback.apply(mock(AmsAddr.class), mnotice, 0);

        List<Notification> notices = new ArrayList<>();
        // drainNotifications moves every queued notice into the list; exactly one is expected
        // after the single callback.
        driver.drainNotifications(notices);

        assertEquals(1, notices.size(), "Wrong queue size.");
        Notification notice = notices.get(0);
        assertNotNull(notice, "Null notice returned from queue.");
        ByteBuffer buf = notice.getData();
        assertNotNull(buf, "Null data buffer returned from notification.");
        // The data buffer must cover exactly the four payload bytes, with position 0 and limit 4,
        // in little-endian order.
        assertAll("Notification checks.",
            () -> assertSame(vh, notice.getVariableHandle(), "Wrong variable handle."),
            () -> assertEquals(nh, notice.getNotificationHandle(), "Wrong notification handle."),
            () -> assertEquals(ByteOrder.LITTLE_ENDIAN, buf.order(), "Wrong byte order."),
            () -> assertEquals(4, buf.capacity(), "Wrong data buffer capacity."),
            () -> assertEquals(4, buf.limit(), "Wrong data buffer limit."),
            () -> assertEquals(0, buf.position(), "Wrong data buffer position.")
        );
        // The int was laid out by the structure's write() in host order, so reading it back in
        // native order returns 1234 on any host.
        buf.order(ByteOrder.nativeOrder());
        assertEquals(mnotice.data, buf.getInt(), "Wrong data value.");
    }

    /**
     * Extends the notification header with an int payload field. The size argument 4 matches that
     * int, and getFieldOrder appends "data" after the header's fields so it follows them in
     * memory. Calling write() in the constructor copies the field values into the structure's
     * memory, where the driver's callback reads them.
     */
    public static class MockNotification extends AdsNotificationHeader {

        public int data = 1234;

        public MockNotification(long nTimeStamp, int hNotification) {
            super(nTimeStamp, hNotification, 4);
            super.write();
        }

        @Override
        protected List<String> getFieldOrder() {
            List<String> fields = new ArrayList<>(super.getFieldOrder());
            fields.add("data");
            return fields;
        }

    }

    @Test
    public void testCancelNotifications() throws Exception {
        VariableHandle vh = driver.getVariableHandle("foo");
        driver.requestNotifications(vh, Duration.ofMillis(20), Duration.ofMillis(256), true);
        driver.cancelNotifications(vh);
        // The second cancel finds no active subscription and must not reach the library again.
        driver.cancelNotifications(vh);
        verify(ADS, times(1)).AdsSyncDelDeviceNotificationReqEx(anyLong(), any(), anyInt());
    }

    @Test
    public void testReadVariable() throws Exception {
        VariableHandle vh = driver.getVariableHandle("foo");
        // The mock library supplies the value 123 for this read.
        ByteBuffer rbuf = driver.readVariable(vh);
        assertNotNull(rbuf, "Returned a null ByteBuffer.");
        assertAll("Value returned by readVariable().",
            () -> assertEquals(ByteOrder.LITTLE_ENDIAN, rbuf.order(), "Wrong byte order for ByteBuffer."),
            () -> assertEquals(123, rbuf.getInt(), "Wrong value in ByteBuffer."),
            () -> verify(ADS, times(1)).AdsSyncReadReqEx2(anyLong(), any(), anyInt(), anyInt(), anyInt(), any(), any())
        );
    }

    @Test
    public void testWriteVariable() throws Exception {
        VariableHandle vh = driver.getVariableHandle("foo");
        // createBuffer supplies a buffer sized for the variable, here 4 bytes, which the single
        // putInt fills.
        ByteBuffer wbuf = vh.createBuffer();
        wbuf.putInt(123);
        driver.writeVariable(vh, wbuf);
        verify(ADS, times(1)).AdsSyncWriteReqEx(anyLong(), any(), anyInt(), anyInt(), anyInt(), any());
    }

}
