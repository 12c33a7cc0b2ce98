/*
 * Stands in for the native ADS library in unit tests. Each call checks its arguments against fixed
 * addresses, the variable name and the notification attributes with JUnit assertions, then returns
 * canned results. AdsSyncReadWriteReqEx2 issues a variable handle. AdsSyncReadReqEx2,
 * AdsSyncWriteReqEx and AdsSyncAddDeviceNotificationReqEx use that handle, and AdsSyncWriteReqEx
 * releases it. currentVariableHandle is the only handle accepted. Notification handles and the
 * stored callback follow the same counter scheme, so a test can fetch the callback and invoke it.
 * setError makes several calls return that code before any check, and setExternalLogger must be
 * called before AdsAddRoute.
 */
package org.galvirio.ccs.drivers.ads;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import org.galvirio.ccs.drivers.ads.wrapper.ADSLibrary;
import org.galvirio.ccs.drivers.ads.wrapper.AdsNotificationAttrib;
import org.galvirio.ccs.drivers.ads.wrapper.AdsVersion;
import org.galvirio.ccs.drivers.ads.wrapper.AmsAddr;
import org.galvirio.ccs.drivers.ads.wrapper.AmsNetId;
import org.galvirio.ccs.drivers.ads.wrapper.LogCallback;
import org.galvirio.ccs.drivers.ads.wrapper.PAdsNotificationFuncEx;

/**
 * Mock ADS library wrapper, for testing purposes.
 * <p>
 * Provides predefined/expected responses for code running with mocked
 * dependencies, without involving external TwinCAT services.
 * Supports setting custom error codes.
 */
public class MockADSLibrary implements ADSLibrary {

    /**
     * Public so that tests can configure the driver with the same values the mock later asserts
     * against; the net ID strings match the AmsNetId structs built in the static block.
     */
    public static final String LOCAL_AMS_NETID = "1.2.3.4.1.1";
    public static final String REMOTE_AMS_NETID = "5.6.7.8.1.1";
    public static final String REMOTE_IP_ADDRESS = "10.9.8.7";
    public static final String VAR_NAME = "foo";
    public static final boolean VAR_CHANGES_ONLY = true;
    public static final int VAR_MAX_DELAY = 20;
    public static final int VAR_CYCLE_TIME = 256;

    /**
     * These are assigned in the static block at the end of the class, which runs before any
     * instance exists, so the instance field below already sees a non-null REMOTE_NETID_STRUCT.
     */
    private static final AmsNetId LOCAL_NETID_STRUCT;
    private static final long LOCAL_PORT_NUMBER;
    private static final AmsNetId REMOTE_NETID_STRUCT;
    private final AmsAddr REMOTE_AMSADDR_STRUCT = new AmsAddr(REMOTE_NETID_STRUCT, (short) 851);

    // The hardcoded variable value.
    public static final int VAR_LENGTH = 4;
    /**
     * Reads receive this value as four little-endian bytes, so 123 becomes 7B 00 00 00, and value
     * writes must carry exactly this value.
     */
    public static final int VAR_VALUE = 123;
    // Name of variable that must be in a global namespace.
    private static final String FULL_VAR_NAME;
    // A variable transfer mode.
    private static final int VAR_TRANSFER_MODE = 4;
    // Variable change notification attributes.
    private static final AdsNotificationAttrib VAR_NOTIFICATION_ATTRIB;

    // Current handle value for the variable.
    private int currentVariableHandle = 0;
    // Current handle value for the variable notification.
    private int currentNotificationHandle = 0;
    // Notification callback function.
    private PAdsNotificationFuncEx currentCallback = null;
    // Mock error code.
    private int error = 0;

    /**
     * AdsAddRoute dereferences this field, so it must be set before a route is added or that call
     * throws NullPointerException.
     */
    private LogCallback log;

    /**
     * Sets a global error code to be returned by the mocked library methods.
     *
     * @param code the error code to return
     */
    public void setError(int code) {
        // The route-add, read, read-write, write and notification calls return this code before
        // any assertion, and zero restores normal behaviour; AdsPortOpenEx returns port 0 instead,
        // and route deletion, port closing and local address setting ignore it.
        error = code;
    }

    /**
     * Returns the callback from the last successful notification add; it is null before any add
     * and after a deletion, and a test can invoke it directly to simulate a change.
     */
    public PAdsNotificationFuncEx getCurrentCallback() {
        return this.currentCallback;
    }

    /**
     * assertAll runs both comparisons and reports every failure together instead of stopping at
     * the first.
     */
    private void checkRoute(final AmsNetId ams, final String ip) {
        assertAll("Remote address check.",
                () -> assertEquals(REMOTE_NETID_STRUCT, ams, "Bad AMS route."),
                () -> assertEquals(REMOTE_IP_ADDRESS, ip, "Bad IP address."));
    }

    /**
     * Every data call passes its port and address through this check, against local port 1 and the
     * remote net ID with port 851.
     */
    public void checkAddress(final long localPort, final AmsAddr remoteAms) {
        assertAll("Address check",
                () -> assertEquals(LOCAL_PORT_NUMBER, localPort, "Bad local port number."),
                () -> assertEquals(REMOTE_AMSADDR_STRUCT, remoteAms, "Bad remote AMS address."));
    }

    @Override
    public void setExternalLogger(final LogCallback logger) {
        this.log = logger;
    }

    @Override
    public long AdsAddRoute(final AmsNetId ams, final String ip) {
        log.log(1, "Setting route to IP = " + ip);
        if (error != 0) {
            return error;
        }
        checkRoute(ams, ip);
        return 0L;
    }

    @Override
    public void AdsDelRoute(AmsNetId ams) {
        checkRoute(ams, REMOTE_IP_ADDRESS);
    }

    @Override
    public long AdsPortCloseEx(final long port) {
        assertEquals(LOCAL_PORT_NUMBER, port, "Bad local port number.");
        return 0L;
    }

    /**
     * Here a zero port signals failure, because this call returns a port number rather than an
     * error code.
     */
    @Override
    public long AdsPortOpenEx() {
        if (error != 0) {
            return 0L;
        }
        return LOCAL_PORT_NUMBER;
    }

    @Override
    public long AdsGetLocalAddressEx(long port, AmsAddr pAddr) {
        // Operations the tests do not need throw UnsupportedOperationException, so any use of them
        // fails the test.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void AdsSetLocalAddress(final AmsNetId ams) {
        assertEquals(LOCAL_NETID_STRUCT, ams, "Bad local AMS address.");
    }

    @Override
    public long AdsSyncReadReqEx2(long port, AmsAddr pAddr,
            int indexGroup, int indexOffset,
            int readLength, byte[] readData, int[] bytesRead) {
        if (error != 0) {
            return error;
        }
        // indexOffset must be the handle last issued by the read-write call; for example, after
        // one handle request currentVariableHandle is 1 and indexOffset must be 1.
        assertAll("Argument checks for AdsSyncReadReqEx2().",
                // Check addressing.
                () -> checkAddress(port, pAddr),
                () -> assertEquals(61445, indexGroup, "Bad index group."),
                // The handle uniquely defines a variable to be read.
                () -> assertEquals(currentVariableHandle, indexOffset, "Wrong variable handle."),
                () -> assertEquals(VAR_LENGTH, readLength, "Wrong variable size."),
                () -> {
                    assertNotNull(readData, "Read buffer is null.");
                    assertTrue(readLength <= readData.length, "Read buffer is too small.");
                });

        // Write the variable to the array.
        ByteBuffer rbuf = ByteBuffer.wrap(readData);
        // Only the first four bytes are written, starting at position zero; bytesRead is left
        // untouched.
        rbuf.order(ByteOrder.LITTLE_ENDIAN);
        rbuf.putInt(VAR_VALUE);

        return 0L;
    }

    @Override
    public long AdsSyncReadDeviceInfoReqEx(long port, AmsAddr pAddr, String devName, AdsVersion version) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long AdsSyncReadStateReqEx(long port, AmsAddr pAddr, short[] adsState, short[] devState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long AdsSyncReadWriteReqEx2(long port, AmsAddr pAddr,
            int indexGroup, int indexOffset,
            int readLength, byte[] readData,
            int writeLength, byte[] writeData,
            int[] bytesRead) {
        if (error != 0) {
            return error;
        }
        assertAll("Argument checks for AdsSyncReadWriteReqEx2().",
                // Check addressing.
                () -> checkAddress(port, pAddr),
                () -> {
                    assertNotNull(readData, "readData is null.");
                    int minSize;
                    // A handle request needs room for one int, and any other group needs three
                    // ints, matching the 12 bytes written for group 61447 below.
                    if (indexGroup == 61443) {
                        // Read handle only.
                        minSize = 4;
                    } else {
                        // Read handle, size, and datatype.
                        minSize = 12;
                    }
                    assertTrue(
                            (readLength >= minSize) && (readLength <= readData.length),
                            "readLength too small or too large.");
                },
                () -> {
                    assertNotNull(writeData, "writeData is null.");
                    assertTrue(
                            (writeLength > 0) && (writeLength <= writeData.length),
                            "writeLength <= 0 or too large.");
                    // Only writeLength bytes are decoded, so the caller must pass the exact name
                    // length: "MAIN.foo" is 8 bytes, and a terminator counted in writeLength would
                    // make the comparison fail.
                    String vname = new String(writeData, 0, writeLength, StandardCharsets.US_ASCII);
                    assertEquals(FULL_VAR_NAME, vname, "Bad variable name.");
                });

        // Return data.
        ByteBuffer rbuf = ByteBuffer.wrap(readData);
        rbuf.order(ByteOrder.LITTLE_ENDIAN);
        switch (indexGroup) {
            // Each handle request pre-increments the counter, so the first call returns 1 and the
            // next returns 2, and later calls accept only the newest value.
            case 61443:
                // Return one integer - the variable handle.
                rbuf.putInt(++currentVariableHandle);
                break;
            case 61447:
                // Return variable info, ending with the variable length.
                rbuf.putInt(0x00004020);
                rbuf.putInt(0);
                // The size, 4, lands at byte offset 8, the last of the 12 bytes the size check
                // above demands.
                rbuf.putInt(VAR_LENGTH);
                break;
            // fail throws, so an unexpected group ends the test instead of returning success.
            default:
                // The latter means that the unit tests are screwed.
                fail("Invalid group index for mock AdsSyncReadWriteReqEx2().");
        }

        return 0L;
    }

    @Override
    public long AdsSyncWriteReqEx(long port, AmsAddr pAddr,
            int indexGroup, int indexOffset,
            int bufferLength, byte[] buffer) {
        if (error != 0) {
            return error;
        }
        assertAll("Argument checks for AdsSyncWriteReqEx().",
                // Check addressing.
                () -> checkAddress(port, pAddr),
                () -> {
                    assertNotNull(buffer, "Data buffer is null.");
                    // A zero length passes this check, but getInt below reads four bytes from the
                    // start of the array whatever bufferLength is, and throws
                    // BufferUnderflowException if the array is shorter than four bytes.
                    assertTrue(
                            (bufferLength >= 0) && (bufferLength <= buffer.length),
                            "bufferLength arg is too small or too large.");
                });

        ByteBuffer wbuf = ByteBuffer.wrap(buffer);
        wbuf.order(ByteOrder.LITTLE_ENDIAN);

        switch (indexGroup) {
            case 61446:
                // Check that the handle is there and valid.
                int handle = wbuf.getInt();
                // Releasing the current handle bumps the counter, so the released value no longer
                // matches: after handle 1 is released currentVariableHandle is 2, and releasing 1
                // again returns 1821.
                if (handle == currentVariableHandle) {
                    currentVariableHandle++;
                    return 0L;
                } else {
                    return 1821L;
                }

            case 61445:
                // Check the handle and set the variable.
                int val;
                // handle is declared under the previous case label but is in scope for the whole
                // switch block, so it is assigned here; the handle comes from indexOffset while
                // the buffer carries the value.
                handle = indexOffset;
                val = wbuf.getInt();
                assertEquals(VAR_VALUE, val, "Writing wrong value to variable.");
                // Unlike a release, a value write leaves the counter unchanged, so the same handle
                // can be written repeatedly.
                if (handle == currentVariableHandle) {
                    return 0L;
                } else {
                    return 1821L;
                }

                default:
                    fail("Invalid group index for mock AdsSyncWriteReqEx().");
        }

        return 0L;
    }

    @Override
    public long AdsSyncWriteControlReqEx(long port, AmsAddr pAddr,
            short adsState, short devState, int bufferLength, byte[] buffer) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long AdsSyncAddDeviceNotificationReqEx(long port, AmsAddr pAddr,
            int indexGroup, int indexOffset,
            AdsNotificationAttrib pAttrib, PAdsNotificationFuncEx pFunc,
            int hUser, int[] pNotification) {
        if (error != 0) {
            return error;
        }
        // The attribute check uses assertEquals against the object built in the static block, with
        // length 4, mode 4, 20 * 10000 = 200000 and 256 * 10000 = 2560000.
        assertAll("Argument checks for AdsSyncAddDeviceNotificationReqEx().",
                // Check addressing.
                () -> checkAddress(port, pAddr),
                () -> assertEquals(61445, indexGroup, "Unsupported index group."),
                () -> assertNotNull(pAttrib, "Null notification attributes."),
                () -> {
                    // Only element 0 receives the new notification handle, so any array with at
                    // least one element works.
                    assertNotNull(pNotification, "Notification output array is null.");
                    assertTrue(
                            (pNotification.length > 0),
                            "Zero-sized notification handle output array.");
                },
                () -> assertNotNull(pFunc),
                // Check other properties of the notification attributes: size,
                // transfer mode, maximum delay, and cycle time.
                () -> assertEquals(VAR_NOTIFICATION_ATTRIB, pAttrib));

        // A notification attaches only to the currently issued variable handle; the first
        // successful add yields notification handle 1, and its callback replaces any earlier one.
        if (indexOffset == currentVariableHandle) {
            pNotification[0] = ++currentNotificationHandle;
            currentCallback = pFunc;
            return 0L;
        } else {
            return 1821L;
        }
    }

    @Override
    public long AdsSyncDelDeviceNotificationReqEx(long port, AmsAddr pAddr, int hNotification) {
        if (error != 0) {
            return error;
        }
        assertAll("Argument checks for AdsSyncDelDeviceNotificationReqEx().",
                // Check addressing.
                () -> checkAddress(port, pAddr),
                () -> assertTrue(
                        hNotification > 0,
                        "Notification handle is not positive."));
        // Deleting the current notification bumps the counter and drops the callback, so deleting
        // the same handle a second time returns 1812, as does deleting a handle from an earlier
        // add.
        if (hNotification == currentNotificationHandle) {
            currentNotificationHandle++;
            currentCallback = null;
            return 0L;
        } else {
            return 1812L;
        }
    }

    @Override
    public long AdsSyncGetTimeoutEx(long port, int[] timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long AdsSyncSetTimeoutEx(long port, int timeout) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    static {
        LOCAL_NETID_STRUCT = new AmsNetId(1, 2, 3, 4, 1, 1);
        LOCAL_PORT_NUMBER = 1;
        REMOTE_NETID_STRUCT = new AmsNetId(5, 6, 7, 8, 1, 1);
        // This builds "MAIN.foo", the name the read-write call must receive as its write data.
        FULL_VAR_NAME = "MAIN" + "." + VAR_NAME;
        // The delay and the cycle time are multiplied by 10000 here, so callers must pass
        // attributes scaled the same way to pass the equality check when a notification is added.
        VAR_NOTIFICATION_ATTRIB = new AdsNotificationAttrib(
                VAR_LENGTH,
                VAR_TRANSFER_MODE,
                VAR_MAX_DELAY * 10000,
                VAR_CYCLE_TIME * 10000);
    }

}
