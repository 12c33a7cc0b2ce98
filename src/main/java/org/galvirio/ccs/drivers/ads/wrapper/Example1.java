/*
 * Runs a sequence of ADS operations on a remote device through the native library loaded as
 * AdsJNA. It sets the local NetId, adds a route from the remote NetId to an IP address and opens a
 * local port. It then reads state, looks up symbol info, writes and reads by address, reads by
 * handle and registers two notifications in turn. Only the route and port steps stop main on
 * failure; each later step logs its status code and lets the next one run. Buffers are
 * little-endian Java arrays handed straight to native calls.
 */
package org.galvirio.ccs.drivers.ads.wrapper;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.galvirio.ccs.utilities.logging.Logger;

public class Example1 {

    private Example1() {
    }
    private static final Logger LOG = Logger.getLogger(Example1.class.getPackage().getName());
    /**
     * Loading happens during class initialisation, so a missing native library fails before main
     * runs.
     */
    private static final ADSLibrary ADS = Native.load("AdsJNA", ADSLibrary.class);
    /** Held by the class so the native side can keep calling it while notifications are active. */
    private static final PAdsNotificationFuncEx CALLBACK = Example1::notificationHandler;

    public static void main(String[] args) {
        // Specify the remote AMS NetId
        AmsNetId remoteNetId = new AmsNetId(5, 56, 86, 54, 1, 1);
        // required IP address of the remote device to which you are sending a request
        String remoteIpV4 = System.getProperty("org.galvirio.ccs.ads.address", "192.168.10.40");
        AmsNetId localId = new AmsNetId(134, 79, 86, 183, 1, 1);
        short remoteADSport = 851;

        LOG.log(Level.INFO, "The local AMS NetId will be set to {0}.", localId);
        LOG.log(Level.INFO, "The remote AMS NetId is {0}.", remoteNetId);
        LOG.log(Level.INFO, "That remote NetId will be routed to IP address {0}.", remoteIpV4);
        LOG.log(Level.INFO, "The remote ADS port is {0}.", remoteADSport);

        ADS.AdsSetLocalAddress(localId);
        // A nonzero status means the route was not added, and main stops before opening a port.
        if (0L != ADS.AdsAddRoute(remoteNetId, remoteIpV4)) {
            LOG.severe("Adding the new ADS route failed, did you specify a valid IP address?");
            return;
        }
        LOG.info("The new ADS route has been added.");

        // Here zero signals failure; any other value is the port handle passed to every later
        // call.
        long port = ADS.AdsPortOpenEx();
        if (port == 0L) {
            LOG.severe("Failed to create a new local ADS port.");
            return;
        }

        LOG.info("The local ADS port has been created.");

        // Specify the target (remote) ADS address 
        AmsAddr remote = new AmsAddr(remoteNetId, (short)851);

        // Test state reading
        readState(port, remote);

        // Test symbol info
        getSymbolInfo(port, remote);
        
        // Test write and read by address 
        writeByAddress(port, remote);
        readByAddress(port, remote);

        // Test read by handle
        readByHandle(port, remote);

        // Only the notification steps read standard input and can throw IOException; earlier steps
        // just log their errors.
        try {
            // Test notification by address
            notifyByAddress(port, remote);
            
            // Test notification by name
            notifyByName(port, remote);
        } catch (IOException exc) {
            LOG.log(Level.SEVERE, "I/O problem!", exc);
        }
    }

    private static void readState(final long port, final AmsAddr server) {
        LOG.info("---------- Read state example ----------");
        // One-element arrays serve as output parameters that the native call fills.
        short[] adsState = new short[1];
        short[] devState = new short[1];
        long status = ADS.AdsSyncReadStateReqEx(port, server, adsState, devState);
        if (status != 0L) {
            LOG.severe("Reading the state failed with code " + status);
            return;
        }

        LOG.log(Level.INFO, "The ADS state is {0}, the device state is {1}.", new Object[]{adsState[0], devState[0]});
    }

    private static void getSymbolInfo(final long port, final AmsAddr server) {
        LOG.info("---------- Symbol info test ----------");
        // Twelve bytes hold the three little-endian ints read back below.
        ByteBuffer rbuf = makeByteBuffer(12);
        // The name goes out as ASCII bytes with no trailing zero, and its length is the buffer
        // capacity.
        ByteBuffer wbuf = makeByteBuffer("MAIN.byByte");
        long status = ADS.AdsSyncReadWriteReqEx2(port, server,
                0xf007, 0, rbuf.capacity(), rbuf.array(), wbuf.capacity(), wbuf.array(), null);
        if (status != 0L) {
            LOG.log(Level.SEVERE, "Reading of symbol info failed with code {0}.", status);
            return;
        }
        // The position starts at 0, so these relative reads take bytes 0-3, 4-7 and 8-11 in turn.
        int igroup = rbuf.getInt();
        int ioff = rbuf.getInt(); 
        int size = rbuf.getInt();
        
        LOG.info(String.format("Symbol MAIN.byByte: group 0x%04x, offset %d, size %d.%n", igroup, ioff, size));
    }
    
    private static void readByAddress(final long port, final AmsAddr server) {
        LOG.info("---------- Read by address ----------");
        ByteBuffer rbuf = makeByteBuffer(1);
        int[] bytesRead = {0};
        // Reads one byte at each offset 0 to 7 in group 0x4020, reusing the buffer; a failed read
        // is logged and the loop moves on.
        for (int i = 0; i < 8; i++) {
            long status = ADS.AdsSyncReadReqEx2(port, server, 0x4020, i, rbuf.capacity(), rbuf.array(), bytesRead);
            if (status != 0L) {
                LOG.severe("The ADS read failed with code " + status);
            } else {
                // get(0) is an absolute read, so the buffer position never moves between
                // iterations.
                LOG.log(Level.INFO, "ADS read {0} bytes at address {1}, value {2}.", 
                        new Object[]{bytesRead[0], i, rbuf.get(0)});
            }
        }

    }

    private static void readByHandle(final long port, final AmsAddr server) {
        LOG.info("---------- Read by handle ----------");
        String varName = "MAIN.byByte[4]";
        LOG.info("The name of the variable to be read is MAIN.byByte[4]");
        
        int[] bytesRead = {0};
        ByteBuffer rbuf = makeByteBuffer(1);

        // A zero handle is taken as failure, so nothing is read or released.
        int handle = getNameHandle(port, server, "MAIN.byByte[4]");
        if (handle == 0) {
            return;
        }

        // The same handle is read eight times, passed as the index offset under group 0xf005.
        for (int i = 0; i < 8; i++) {
            long status = ADS.AdsSyncReadReqEx2(port, server, 0xf005, handle,
                    rbuf.capacity(), rbuf.array(), bytesRead);

            if (status != 0L) {
                LOG.severe("The ADS read failed with code " + status);
            } else {
                LOG.log(Level.INFO, "ADS read {0} bytes, value = {1}.", new Object[]{bytesRead[0], rbuf.get(0)});
            }
        }

        // Released once after the loop, whether or not individual reads failed.
        releaseNameHandle(port, server, handle);
    }

    private static int getNameHandle(final long port, final AmsAddr server, final String varName) {
        ByteBuffer rbuf = makeByteBuffer(4);
        ByteBuffer wbuf = makeByteBuffer(varName);
        
        long handleStatus = ADS.AdsSyncReadWriteReqEx2(port, server,
                0xf003, 0, rbuf.capacity(), rbuf.array(), wbuf.capacity(), wbuf.array(), null);
        if (handleStatus != 0L) {
            LOG.severe("Creating the name handle failed with code " + handleStatus);
        }
        // Returned even when the status is nonzero; callers test for zero.
        return rbuf.getInt();
    }

    private static void releaseNameHandle(final long port, final AmsAddr server, int handle) {
        // putInt advances the position, but array() still hands over all four bytes.
        ByteBuffer wbuf = makeByteBuffer(4);
        wbuf.putInt(handle);
        long status = ADS.AdsSyncWriteReqEx(port, server, 0xf006, 0, wbuf.capacity(), wbuf.array());
        if (status != 0L) {
            LOG.severe("Releasing the name handle failed with code " + status);
        }
    }

    private static void writeByAddress(final long port, final AmsAddr server) {
        LOG.info("---------- Write by address ----------");
        LOG.info("Writing to address 3 (MAIN.byByte[3]).");
        ByteBuffer wbuf = makeByteBuffer(1);
        // millis % 128 lies in 0 to 127, so adding 1 gives 1 to 128, and the cast turns 128 into
        // -128; e.g. millis 1000 gives 104 + 1 = 105. The byte written is never zero.
        wbuf.put((byte)(System.currentTimeMillis() % 128 + 1));
        // readByAddress, which runs next, reads offsets 0 to 7 of this group, including offset 3.
        long status = ADS.AdsSyncWriteReqEx(port, server, 0x4020, 3, wbuf.capacity(), wbuf.array());
        if (status != 0L) {
            LOG.severe("The ADS write failed with code " + status);
        } else {
            LOG.log(Level.INFO, "ADS wrote {0} to address 3.", wbuf.get(0));
        }
    }

    private static void notifyByAddress(final long port, final AmsAddr server) throws IOException {
        LOG.info("---------- Notification by address ----------");
        LOG.info("Will ask for a notice when MAIN.byBytes[4] changes.");
        LOG.info("The remote PLC will check for changes every four seconds.");
        
        // Arguments follow the constructor order: cbLength 1, nTransMode 4, nMaxDelay 0,
        // nCycleTime 40000000.
        AdsNotificationAttrib attrib = new AdsNotificationAttrib(1, 4, 0, 40000000);
        // The add call writes the notification handle here; the delete call below needs it.
        int[] hNotify = {0};
        int hUser = 0;
        
        PAdsNotificationFuncEx callback = CALLBACK;
        
        // Request a notice when address 4 changes 
        long addStatus = ADS.AdsSyncAddDeviceNotificationReqEx(port, server, 0x4020, 4, attrib, callback, 0, hNotify);
        if (addStatus != 0L) {
            LOG.log(Level.SEVERE, "The request for notification failed with code {0}.", addStatus);
            return;
        }
        
        LOG.info("Type any chanracter to stop notifications.");
        // Blocks until a byte can be read from standard input, keeping the registration in place
        // until then.
        System.in.read();
        
        // Delete the notification
        long delStatus = ADS.AdsSyncDelDeviceNotificationReqEx(port, server, hNotify[0]);
        if (delStatus != 0L) {
            LOG.log(Level.SEVERE, "Deleting the device notification failed with code {0}.", delStatus);
        }
    }

    private static void notifyByName(final long port, final AmsAddr server) throws IOException {
        LOG.info("---------- Notification by name ----------");
        LOG.info("Will ask for a notice when MAIN.byBytes[4] changes.");
        LOG.info("The remote PLC will check for changes every four seconds.");
        
        AdsNotificationAttrib attrib = new AdsNotificationAttrib(1, 4, 0, 40000000);
        int[] hNotify = {0};
        int hUser = 0;
        
        PAdsNotificationFuncEx callback = CALLBACK;
        // The name handle is fetched first and then used as the index offset under group 0xf005,
        // as in readByHandle.
        int handle = getNameHandle(port, server, "MAIN.byByte[4]");
        if (handle == 0) {
            return;
        }
        long addStatus = ADS.AdsSyncAddDeviceNotificationReqEx(port, server, 0xf005, handle, attrib, callback, 0, hNotify);
        if (addStatus != 0L) {
            LOG.log(Level.SEVERE, "The request for notification failed with code {0}.", addStatus);
            // Once obtained, the name handle is released on both the failure path and the normal
            // path.
            releaseNameHandle(port, server, handle);
            return;
        }
        
        LOG.info("Type any chanracter to stop notifications.");
        System.in.read();
        
        // Delete the notification
        long delStatus = ADS.AdsSyncDelDeviceNotificationReqEx(port, server, hNotify[0]);
        if (delStatus != 0L) {
            LOG.log(Level.SEVERE, "Deleting the device notification failed with code {0}.", delStatus);
        }
        // The handle is released only after the notification registered against it has been
        // deleted.
        releaseNameHandle(port, server, handle);
    }

    private static void notificationHandler(final AmsAddr addr, final AdsNotificationHeader header, int hUser) {
        // The header's native address is the base from which the samples after it are read.
        Pointer hdrptr = header.getPointer();
        LOG.log(Level.INFO, "Notice with handle {0} from {1} at time {2} with callback data {3} and {4} data bytes. Data =", 
                new Object[]{header.hNotification, addr, header.nTimeStamp, hUser, header.cbSampleSize});

        // The sample data follows the header in native memory
        byte[] data = hdrptr.getByteArray(AdsNotificationHeader.headerSize(), header.cbSampleSize);
        StringBuilder buf = new StringBuilder();
        // Each byte prints as a signed decimal, so values above 127 appear negative.
        for (int i = 0; i < data.length; i++) {
            buf.append(String.format(" %d", data[i]));
        }
        LOG.info(buf.toString());
    }

    /**
     * Every overload wraps a Java array in little-endian order, so array() can go straight to
     * native calls and getInt and putInt use little-endian values.
     */
    private static ByteBuffer makeByteBuffer(final int size) {
        return makeByteBuffer(new byte[size]);
    }
    
    private static ByteBuffer makeByteBuffer(final byte[] array) {
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer makeByteBuffer(final String name) {
        // Any character outside US-ASCII is encoded as '?'.
        return makeByteBuffer(name.getBytes(StandardCharsets.US_ASCII));
    }

}
