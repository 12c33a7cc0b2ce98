/*
 * Connects to a remote ADS device through a native library bound with JNA. The device is reached
 * by handles that are looked up by variable name, cached, and then read, written or subscribed to.
 * The constructor sets the local address and opens a local port, and open() adds a route to the
 * remote device; every handle, read, write and notification method then needs that open state.
 * Native notification callbacks copy each sample into a bounded queue, which callers drain through
 * the take, poll and drain methods. Every native status goes through checkStatus, which turns a
 * nonzero code into the matching DriverException subclass.
 */
package org.galvirio.ccs.drivers.ads;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.drivers.ads.wrapper.ADSLibrary;
import org.galvirio.ccs.drivers.ads.wrapper.AdsNotificationAttrib;
import org.galvirio.ccs.drivers.ads.wrapper.AdsNotificationHeader;
import org.galvirio.ccs.drivers.ads.wrapper.AmsAddr;
import org.galvirio.ccs.drivers.ads.wrapper.AmsNetId;
import org.galvirio.ccs.drivers.ads.wrapper.LogCallback;
import org.galvirio.ccs.drivers.ads.wrapper.NativeLogger;
import org.galvirio.ccs.drivers.ads.wrapper.PAdsNotificationFuncEx;
import org.galvirio.ccs.drivers.commons.DriverException;

public class ADSDriver {

    /**
     * Capacity of the notification queue. When this many notices are waiting, the native callback
     * blocks in put() until a consumer removes one.
     */
    public static final int NOTIFICATION_QUEUE_SIZE = 1000;

    private static final Logger LOG = Logger.getLogger(ADSDriver.class.getName());

    private final ADSLibrary ADS;

    private final AmsNetId localNetId;
    private final long localPort;
    /**
     * Kept in a field so the JNA callback object stays strongly reachable while native code may
     * still call it.
     */
    private final PAdsNotificationFuncEx notificationCallback;
    private final BlockingQueue<Notification> notificationQueue;

    /**
     * Null means closed. checkOpen() tests this field, so it is set only after the route has been
     * added.
     */
    private AmsAddr remoteAddr;
    private final VarHandleTracker vhTracker;

    public static class InitializationException extends DriverException {

        public InitializationException(final String message) {
            super(message);
        }
    }

    public static class NotOpenException extends DriverException {

        public NotOpenException(final String message) {
            super(message);
        }
    }

    public static class OpenException extends DriverException {

        public OpenException(final String message) {
            super(message);
        }
    }

    public static class LostContactException extends DriverException {

        public LostContactException(final String message) {
            super(message);
        }
    }

    public static class LookupException extends DriverException {

        public LookupException(final String message) {
            super(message);
        }
    }

    public static class BadVarHandleException extends DriverException {

        public BadVarHandleException(final String message) {
            super(message);
        }
    }

    public static class NotificationException extends DriverException {

        public NotificationException(final String message) {
            super(message);
        }
    }

    public static class ReadWriteException extends DriverException {

        public ReadWriteException(final String message) {
            super(message);
        }
    }

    /**
     * Held in a field for the same reason as notificationCallback: JNA needs the callback to stay
     * referenced while it is registered.
     */
    private LogCallback nativeLogger = null;

    public ADSDriver(final String localAMSNetId) throws DriverException {
        this(localAMSNetId, Native.load("AdsJNA", ADSLibrary.class));
    }

    /*
     * Package-private constructor taking the library to use.
     */
    ADSDriver(final String localAMSNetId, final ADSLibrary ADS) throws DriverException {
        this.ADS = ADS;
        nativeLogger = new NativeLogger(LOG);
        ADS.setExternalLogger(nativeLogger);
        //Set the local NetId.
        localNetId = decodeNetId(localAMSNetId);
        ADS.AdsSetLocalAddress(localNetId);

        //Open the local port.
        localPort = ADS.AdsPortOpenEx();
        // A port number of zero is the library's failure result, so construction stops here.
        if (localPort == 0) {
            throw new InitializationException("Failed to create a new local ADS port.");
        }
        //Get ready for notifications.
        notificationCallback = this::notificationHandler;
        notificationQueue = new ArrayBlockingQueue<>(NOTIFICATION_QUEUE_SIZE);
        remoteAddr = null;

        //Variable cache.
        vhTracker = new VarHandleTracker();
    }

    public synchronized void open(final String remoteAMSNetId, final String remoteIPv4) throws DriverException {
        // Reopening first drops the old route and clears cached handles and queued notices, so
        // handles from the old connection become invalid.
        if (remoteAddr != null) {
            close();
        }

        // close() sets the logger to null, so it is installed again on each open.
        nativeLogger = new NativeLogger(LOG);
        ADS.setExternalLogger(nativeLogger);

        //Set the remote NetId (TwinCAT 3 PLC port).
        AmsAddr addr = new AmsAddr(decodeNetId(remoteAMSNetId), (short) 851);

        //add the remote amsnetid to the local route table
        checkStatus(ADS.AdsAddRoute(addr.netId, remoteIPv4), "Couldn't connect to the controller.", OpenException.class);
        // Set only after AdsAddRoute succeeds. On failure checkStatus throws first, and the driver
        // stays closed.
        remoteAddr = addr;
    }

    public synchronized void close() {
        if (remoteAddr != null) {
            ADS.AdsDelRoute(remoteAddr.netId);
        }
        remoteAddr = null;
        vhTracker.clear();
        notificationQueue.clear();
        nativeLogger = null;
        // Logging is detached last, after the route removal has been attempted.
        ADS.setExternalLogger(nativeLogger);
    }

    public synchronized VariableHandle getVariableHandle(final String varName) throws DriverException {
        checkOpen();

        // A cached handle is returned, so asking twice for the same name costs no remote request.
        VariableHandle vh = vhTracker.getByName(varName);
        if (vh != null) {
            return vh;
        }

        //Get a handle for this variable name.
        ByteBuffer wbuf = makeByteBuffer("MAIN." + varName);

        // The returned handle is a 4-byte little-endian int, read from position 0 below.
        ByteBuffer rbuf = makeByteBuffer(4);

        long handleStatus = ADS.AdsSyncReadWriteReqEx2(localPort, remoteAddr, 0xF003, 0, rbuf.capacity(), rbuf.array(), //read buffer
                wbuf.capacity(), wbuf.array(), null);

        checkStatus(handleStatus, "Creation of a variable handle failed.", LookupException.class);

        int handleValue = rbuf.getInt();

        // The same name buffer is sent again to fetch 12 bytes of symbol info, of which only the
        // last int is used.
        rbuf = makeByteBuffer(12);

        //Get the size of the corresponding variable.
        long status = ADS.AdsSyncReadWriteReqEx2(localPort, remoteAddr, 0xF007, 0, rbuf.capacity(), rbuf.array(), //read buffer
                wbuf.capacity(), wbuf.array(), null);

        checkStatus(status, "Reading of symbol info failed.", LookupException.class);

        //Extract the size from the symbol info.
        int varSize = rbuf.getInt(8);

        vh = new VariableHandle(handleValue, varName, varSize);
        vhTracker.add(vh);
        return vh;
    }

    /**
     * The remote handle is released first, then notifications are cancelled, then the handle
     * leaves the tracker. cancelNotifications calls checkVarHandle, so removing from the tracker
     * earlier would make that call throw.
     */
    public synchronized void releaseVariableHandle(final VariableHandle varHandle) throws DriverException {
        checkOpen();
        checkVarHandle(varHandle);

        //Release the handle for this variable.
        ByteBuffer wbuf = makeByteBuffer(4);
        wbuf.putInt(varHandle.getHandleValue());

        long status = ADS.AdsSyncWriteReqEx(localPort, remoteAddr, 0xF006, 0, //the handle is passed in the write buffer
                wbuf.capacity(), wbuf.array());

        checkStatus(status, "Releasing the variable handle failed.", BadVarHandleException.class);

        //Cancel any active notifications.
        cancelNotifications(varHandle);

        vhTracker.remove(varHandle);
    }

    public synchronized int requestNotifications(
            final VariableHandle varHandle, final Duration maxDelay, final Duration checkInterval, final boolean onlyIfChanged) throws DriverException {
        checkOpen();
        checkVarHandle(varHandle);

        // A variable already subscribed returns its existing notification handle, even if the
        // delay, interval or change flag differ from the first request.
        Integer oldHandle = vhTracker.getNotification(varHandle);
        if (oldHandle != null) {
            return oldHandle;
        }

        //Subscribe to notifications (transmission mode 4 = on change, 3 = cyclic).
        AdsNotificationAttrib attrib = new AdsNotificationAttrib(varHandle.getVarSize(), (onlyIfChanged ? 4 : 3),
                (int) (maxDelay.toNanos() / 100), //convert from ns to 100-ns.
                (int) (checkInterval.toNanos() / 100));
        // One-element array that the native call fills with the new notification handle.
        int[] hNotify = {0};
        int hUser = 0;
        long addStatus = ADS.AdsSyncAddDeviceNotificationReqEx(localPort, remoteAddr, 0xF005, //same notification request group regardless of the value requested
                varHandle.getHandleValue(), //the handle value we're interested in getting notications for
                attrib, notificationCallback, hUser, hNotify);

        checkStatus(addStatus, "The request for notifications failed.", NotificationException.class);

        // Recorded so the callback can map the notification handle back to its variable.
        vhTracker.addNotification(varHandle, hNotify[0]);
        return hNotify[0];
    }

    public synchronized void cancelNotifications(final VariableHandle varHandle) throws DriverException {
        checkOpen();
        checkVarHandle(varHandle);

        // The mapping is removed before the remote cancel. A failed cancel therefore still leaves
        // the tracker with no notification for this handle.
        Integer nh = vhTracker.removeNotification(varHandle);
        if (nh != null) {
            long status = ADS.AdsSyncDelDeviceNotificationReqEx(localPort, remoteAddr, nh);

            checkStatus(status, "Canceling notifications failed.", NotificationException.class);
        }
    }

    public synchronized ByteBuffer readVariable(final VariableHandle varHandle) throws DriverException {
        checkOpen();
        checkVarHandle(varHandle);

        // The buffer is little-endian and sized from the cached symbol size. It is returned at
        // position 0.
        ByteBuffer rbuf = makeByteBuffer(varHandle.getVarSize());
        long status = ADS.AdsSyncReadReqEx2(localPort, remoteAddr, 0xF005, /*value by handle*/
                varHandle.getHandleValue(), rbuf.capacity(), rbuf.array(), null);

        checkStatus(status, "Reading a variable value failed.", ReadWriteException.class);
        return rbuf;
    }

    public synchronized void writeVariable(final VariableHandle varHandle, final ByteBuffer wbuf) throws DriverException {
        checkOpen();
        checkVarHandle(varHandle);

        // Only capacity is compared, not position or remaining. The whole backing array is sent,
        // so wbuf must expose an accessible array, like the one VariableHandle.createBuffer makes.
        if (wbuf.capacity() != varHandle.getVarSize()) {
            throw new ReadWriteException("wbuf.capacity() != variable size.");
        }

        long status = ADS.AdsSyncWriteReqEx(localPort, remoteAddr, 0xF005, /*value by handle*/
                varHandle.getHandleValue(), wbuf.capacity(), wbuf.array());

        checkStatus(status, "Writing a variable value failed.", ReadWriteException.class);
    }

    public Notification takeNotification() throws InterruptedException {
        // Blocks until a notice arrives. pollNotification() returns null at once when the queue is
        // empty.
        return notificationQueue.take();
    }

    public Notification pollNotification() {
        return notificationQueue.poll();
    }

    public Notification pollNotification(long timeout, TimeUnit unit) throws InterruptedException {
        return notificationQueue.poll(timeout, unit);
    }

    /**
     * Moves all queued notices into collectn and returns how many were moved.
     */
    public int drainNotifications(Collection<Notification> collectn) {
        return notificationQueue.drainTo(collectn);
    }

    public int drainNotifications(Collection<Notification> collectn, int maxElements) {
        return notificationQueue.drainTo(collectn, maxElements);
    }

    private static ByteBuffer makeByteBuffer(final int size) {
        return makeByteBuffer(new byte[size]);
    }

    /**
     * Every buffer the driver builds is little-endian, matching the order of the values on the
     * device.
     */
    private static ByteBuffer makeByteBuffer(final byte[] array) {
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer makeByteBuffer(final String name) {
        // Encoded as US-ASCII with no terminating zero byte. The name length sets the write
        // length.
        return makeByteBuffer(name.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Requires four dotted decimal groups followed by exactly ".1.1". Any other ending fails to
     * match.
     */
    private static final Pattern NETID_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\\.1\\.1");

    private static AmsNetId decodeNetId(final String id) throws DriverException {
        Matcher mat = NETID_PATTERN.matcher(id);
        if (mat.matches()) {
            // Each group is cast to a signed byte, so 192 is stored as -64 with the same bit
            // pattern.
            return new AmsNetId(
                    (byte) Integer.parseInt(mat.group(1)),
                    (byte) Integer.parseInt(mat.group(2)),
                    (byte) Integer.parseInt(mat.group(3)),
                    (byte) Integer.parseInt(mat.group(4)),
                    (byte) 1,
                    (byte) 1
            );
        }
        throw new DriverException("Ill-formed AMS NetId.");
    }

    /**
     * Runs on the native callback thread, not under the driver's lock.
     */
    private void notificationHandler(final AmsAddr addr, final AdsNotificationHeader header, int hUser) {
        // Copy the sample data out of the native notification memory first.
        Pointer bufptr = header.getPointer();
        // The sample starts right after the fixed header, at headerSize() bytes from the header's
        // address, and is cbSampleSize bytes long. It is copied into a Java array so the data
        // stays valid after the native memory is reused; the read-only view keeps consumers from
        // changing it.
        ByteBuffer data = ByteBuffer.wrap(
                bufptr.getByteArray(AdsNotificationHeader.headerSize(), header.cbSampleSize)).asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
        // This may be null if the tracker no longer knows this notification, for example after
        // close() cleared it.
        VariableHandle varHandle = vhTracker.getByNotification(header.hNotification);
        Notification notice = new Notification(header.hNotification, varHandle, data);
        try {
            notificationQueue.put(notice);
        } catch (InterruptedException exc) {
            // On interrupt the notice is dropped and the interrupt flag is restored for the
            // calling thread.
            Thread.currentThread().interrupt();
        }
    }

    private void checkOpen() throws DriverException {
        if (remoteAddr == null) {
            throw new NotOpenException("open() hasn't been called.");
        }
    }

    private void checkVarHandle(final VariableHandle varHandle) throws DriverException {
        if (!vhTracker.isValid(varHandle)) {
            throw new BadVarHandleException("That variable handle was released and is no longer valid.");
        }
    }

    /*
     * Status values which indicate a loss of communication.
     */
    private static final Set<Long> LOST_COMM_STATUS = new TreeSet<>();

    static {
        LOST_COMM_STATUS.add((long) 6);
        LOST_COMM_STATUS.add((long) 13);
        LOST_COMM_STATUS.add((long) 18);
        LOST_COMM_STATUS.add((long) 26);
        LOST_COMM_STATUS.add((long) 27);
        LOST_COMM_STATUS.add((long) 10060);
        LOST_COMM_STATUS.add((long) 10061);
        LOST_COMM_STATUS.add((long) 1864);
    }

    private void checkStatus(final long status, final String msg, final Class<?> klass) throws DriverException {
        // The native error code is read before any other work so that later calls cannot overwrite
        // it.
        int errno = Native.getLastError();
        if (status != 0) {
            String codeMsg = String.format("%s Return code = %d, errno = %d.", msg, status, errno);
            // The lost-contact codes and any negative status take priority over klass, so callers
            // can always tell a dropped connection apart from a refused request.
            if (LOST_COMM_STATUS.contains(status) || status < 0) {
                throw new LostContactException(codeMsg);
            } else {
                try {
                    // klass must be a DriverException subtype with a public (String) constructor;
                    // every nested exception here has one. The throw inside the try is not a
                    // ReflectiveOperationException, so it passes straight out of the catch.
                    Constructor<?> con = klass.getConstructor(String.class);
                    throw (DriverException) con.newInstance(codeMsg);
                } catch (ReflectiveOperationException exc) {
                    throw new DriverException("BUG - can't create the right kind of exception.", exc);
                }
            }
        }
    }
}
