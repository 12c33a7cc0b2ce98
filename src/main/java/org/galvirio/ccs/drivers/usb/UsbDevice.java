/*
 * Wraps a javax.usb device and keeps its own record of claimed interfaces and open pipes. Control
 * transfers go straight to the device. Bulk transfers get their pipe through getPipe, which
 * searches only interfaces claimed through claimInterface, so an interface must be claimed before
 * its endpoints are used. Both kinds of transfer are submitted asynchronously and then waited on,
 * so a timeout can be applied and any failure reported as a DriverException. close and
 * releaseInterface undo this state, closing pipes before releasing their interfaces.
 */
package org.galvirio.ccs.drivers.usb;

import java.util.HashMap;
import java.util.Map;

import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbException;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.util.StandardRequest;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;

/**
 * A USB device: control transfers, bulk transfers on the endpoints of claimed interfaces,
 * configuration and interface settings, and its descriptive information.
 */
public class UsbDevice {

    private final javax.usb.UsbDevice dev;
    private final int bus;
    private final int address;
    /**
     * Interfaces claimed through this object, keyed by interface number; these are the only ones
     * searched for endpoints.
     */
    private final Map<Integer, javax.usb.UsbInterface> claimed = new HashMap<>();
    /**
     * Open pipes keyed by endpoint address including the direction bit, so IN 0x82 and OUT 0x02
     * get separate entries.
     */
    private final Map<Integer, UsbPipe> pipes = new HashMap<>();

    UsbDevice(javax.usb.UsbDevice dev, int bus, int address) {
        this.dev = dev;
        this.bus = bus;
        this.address = address;
    }

    /** A string from the device. */
    interface StringSource {
        String get() throws UsbException, java.io.UnsupportedEncodingException;
    }

    /** Returns the string, or null when it can't be read. */
    static String string(StringSource src) {
        try {
            return src.get();
        } catch (UsbException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Closes the open pipes and releases the claimed interfaces, ignoring failures. */
    public void close() {
        // Pipes are aborted and closed before their interfaces are released. A failure on one is
        // ignored so that the rest are still closed and released, and both maps end up empty.
        for (UsbPipe pipe : pipes.values()) {
            try {
                pipe.abortAllSubmissions();
                pipe.close();
            } catch (UsbException e) {
            }
        }
        pipes.clear();
        for (javax.usb.UsbInterface ifc : claimed.values()) {
            try {
                ifc.release();
            } catch (UsbException e) {
            }
        }
        claimed.clear();
    }

    /** A control transfer from the device; returns the number of bytes read. */
    public int controlRead(int type, int request, int value, int index, byte[] data, int offset,
                           int length, int timeout) throws DriverException {
        // Setting the direction bit 0x80 makes the request device-to-host, so type 0x40 becomes
        // 0xC0; controlWrite clears the same bit.
        return control(type | UsbConst.REQUESTTYPE_DIRECTION_IN, request, value, index, data, offset, length, timeout);
    }

    /** A control transfer to the device; returns the number of bytes written. */
    public int controlWrite(int type, int request, int value, int index, byte[] data, int offset,
                            int length, int timeout) throws DriverException {
        return control(type & ~UsbConst.REQUESTTYPE_DIRECTION_IN, request, value, index, data, offset, length, timeout);
    }

    private int control(int type, int request, int value, int index, byte[] data, int offset, int length,
                        int timeout) throws DriverException {
        // Type and request are cast to 8 bits and value and index to 16 bits, so any higher bits
        // are dropped.
        UsbControlIrp irp = dev.createUsbControlIrp((byte) type, (byte) request, (short) value, (short) index);
        irp.setData(data, offset, length);
        try {
            dev.asyncSubmit(irp);
            waitFor(irp, timeout);
            // The wait can return at the deadline whether or not the transfer has finished, so
            // completion is checked here to tell a timeout from a result.
            if (!irp.isComplete()) {
                throw new DriverTimeoutException("Control transfer timed out");
            }
        } catch (UsbException e) {
            throw new DriverException("Control transfer failed: " + e.getMessage(), e);
        }
        // A transfer that completed can still carry an error of its own, which shows only after
        // the wait.
        if (irp.isUsbException()) {
            throw new DriverException("Control transfer failed: " + irp.getUsbException().getMessage());
        }
        return irp.getActualLength();
    }

    /** A bulk read from an endpoint; a timeout of 0 waits forever. */
    public int bulkRead(int endpoint, byte[] data, int offset, int length, int timeout) throws DriverException {
        // Forces the IN bit, so callers can pass endpoint 2 or 0x82 alike; bulkWrite clears the
        // bit, turning 0x82 into 0x02.
        return bulk(endpoint | 0x80, data, offset, length, timeout);
    }

    public int bulkWrite(int endpoint, byte[] data, int offset, int length, int timeout) throws DriverException {
        return bulk(endpoint & 0x7f, data, offset, length, timeout);
    }

    private int bulk(int endpoint, byte[] data, int offset, int length, int timeout) throws DriverException {
        UsbPipe pipe = getPipe(endpoint);
        UsbIrp irp = pipe.createUsbIrp();
        irp.setData(data, offset, length);
        try {
            pipe.asyncSubmit(irp);
            waitFor(irp, timeout);
            if (!irp.isComplete()) {
                // Aborting takes the unfinished transfer off the pipe so it does not stay queued
                // after this call has given up on it.
                pipe.abortAllSubmissions();
                throw new DriverTimeoutException("Bulk transfer timed out");
            }
        } catch (UsbException e) {
            throw new DriverException("Bulk transfer failed: " + e.getMessage(), e);
        }
        if (irp.isUsbException()) {
            throw new DriverException("Bulk transfer failed: " + irp.getUsbException().getMessage());
        }
        return irp.getActualLength();
    }

    /** Waits for a submitted transfer to end; a timeout of 0 waits forever. */
    private static void waitFor(UsbIrp irp, int timeout) {
        // Any timeout of 0 or less waits without limit.
        if (timeout > 0) {
            irp.waitUntilComplete(timeout);
        } else {
            irp.waitUntilComplete();
        }
    }

    /**
     * Returns the cached pipe for the endpoint if there is one. Otherwise it finds the endpoint in
     * a claimed interface, opens its pipe and caches it; interfaces are searched in map order and
     * the first match wins.
     */
    private UsbPipe getPipe(int endpoint) throws DriverException {
        UsbPipe pipe = pipes.get(endpoint);
        if (pipe != null) {
            return pipe;
        }
        for (javax.usb.UsbInterface ifc : claimed.values()) {
            javax.usb.UsbEndpoint ep = ifc.getUsbEndpoint((byte) endpoint);
            if (ep != null) {
                pipe = ep.getUsbPipe();
                try {
                    pipe.open();
                } catch (UsbException e) {
                    throw new DriverException("Error opening endpoint: " + e.getMessage(), e);
                }
                pipes.put(endpoint, pipe);
                return pipe;
            }
        }
        // Reached when no claimed interface has this endpoint, for example before claimInterface
        // or after releaseInterface.
        throw new DriverException(String.format("Endpoint 0x%02x is not in a claimed interface", endpoint));
    }

    public void claimInterface(int number, boolean force) throws DriverException {
        javax.usb.UsbConfiguration cfg = dev.getActiveUsbConfiguration();
        // Looks only in the active configuration; if there is none, or it has no such interface,
        // the claim fails.
        javax.usb.UsbInterface ifc = cfg == null ? null : cfg.getUsbInterface((byte) number);
        if (ifc == null) {
            throw new DriverException("Interface not found: " + number);
        }
        try {
            // The claim policy answers its forced-claim question with the force flag.
            ifc.claim(iface -> force);
        } catch (UsbException e) {
            throw new DriverException("Error claiming interface: " + e.getMessage(), e);
        }
        // Recorded only after a successful claim, so getPipe never searches an interface whose
        // claim failed.
        claimed.put(number, ifc);
    }

    public void releaseInterface(int number) throws DriverException {
        javax.usb.UsbInterface ifc = claimed.remove(number);
        if (ifc == null) {
            throw new DriverException("Interface is not claimed: " + number);
        }
        try {
            // Closes and drops only the cached pipes whose endpoint belongs to this interface,
            // matched by identity, before the interface is released. Close failures are ignored,
            // so such a pipe is still dropped.
            pipes.values().removeIf(pipe -> {
                if (pipe.getUsbEndpoint().getUsbInterface() != ifc) {
                    return false;
                }
                try {
                    pipe.close();
                } catch (UsbException e) {
                }
                return true;
            });
            ifc.release();
        } catch (UsbException e) {
            throw new DriverException("Error releasing interface: " + e.getMessage(), e);
        }
    }

    public void setActiveConfiguration(int value) throws DriverException {
        try {
            // Sends the standard SET_CONFIGURATION request with this value.
            StandardRequest.setConfiguration(dev, (short) value);
        } catch (UsbException e) {
            throw new DriverException("Error setting configuration: " + e.getMessage(), e);
        }
    }

    public void setAltSetting(int ifcnum, int altnum) throws DriverException {
        try {
            // Sends the standard SET_INTERFACE request for this interface number and alternate
            // setting.
            StandardRequest.setInterface(dev, (short) ifcnum, (short) altnum);
        } catch (UsbException e) {
            throw new DriverException("Error setting interface: " + e.getMessage(), e);
        }
    }

    public int getBusNumber() {
        return bus;
    }

    public int getAddress() {
        return address;
    }

    public UsbDeviceDescriptor getDescriptor() {
        return new UsbDeviceDescriptor(dev.getUsbDeviceDescriptor());
    }

    public String getManufacturer() {
        return string(dev::getManufacturerString);
    }

    public String getProduct() {
        return string(dev::getProductString);
    }

    public String getSerialNumber() {
        return string(dev::getSerialNumberString);
    }

    /** The speed: 0 unknown, 1 low, 2 full. */
    public int getSpeed() {
        Object speed = dev.getSpeed();
        // The speed object is compared by identity with the library constants; any other value
        // gives 0.
        return speed == UsbConst.DEVICE_SPEED_LOW ? 1 : speed == UsbConst.DEVICE_SPEED_FULL ? 2 : 0;
    }

    /** Returns the active configuration, or null. */
    public UsbConfiguration getActiveConfiguration() {
        javax.usb.UsbConfiguration cfg = dev.getActiveUsbConfiguration();
        // Null when the device has no active configuration.
        return cfg == null ? null : new UsbConfiguration(cfg);
    }

    /** Returns the configuration with this value, or null. */
    public UsbConfiguration getConfigurationByValue(int value) {
        // The value is cast to a byte, the width of bConfigurationValue.
        javax.usb.UsbConfiguration cfg = dev.getUsbConfiguration((byte) value);
        return cfg == null ? null : new UsbConfiguration(cfg);
    }
}
