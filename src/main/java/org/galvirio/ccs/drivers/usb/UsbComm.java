/*
 * Wraps javax.usb to find a device by vendor, product and serial anywhere in the hub tree, claim
 * one interface of its active configuration, and move bytes over its first IN and first OUT
 * endpoints. Callers pick a device with findDevice or setDevice, then call open, then read or
 * write, then close; setDevice and open both refuse while a pipe is open. A timed read submits
 * asynchronously and sleeps, and a pipe listener interrupts that sleep when the transfer finishes
 * or fails. The root hub is fetched once and shared by all instances.
 */
package org.galvirio.ccs.drivers.usb;

import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbBabbleException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeErrorEvent;
import javax.usb.event.UsbPipeListener;

public class UsbComm {
    
    /**
     * claim consults forceClaim, so passing true lets open take the interface even when another
     * driver already holds it.
     */
    static class Policy implements UsbInterfacePolicy {
        private final boolean force;
        
        public Policy(boolean force) {
            this.force = force;
        }

        @Override public boolean forceClaim(UsbInterface iface) { return force;}
    }
    
    /**
     * Holds the thread blocked in a timed read. read clears mainThread while holding this object's
     * lock, so once read has cleared it, a late event cannot interrupt the caller.
     */
    static class Listener implements UsbPipeListener {
        private volatile Thread mainThread;
        
        @Override public synchronized void dataEventOccurred(UsbPipeDataEvent event) {
            if (mainThread != null) mainThread.interrupt();
        }

        @Override public synchronized void errorEventOccurred(UsbPipeErrorEvent event) {
            if (mainThread != null) mainThread.interrupt();
        }
    }
    
    private static UsbHub rootHub;
    
    private final Listener listener = new Listener();
    
    private UsbDevice dev;
    private UsbConfiguration conf;
    private UsbInterface ifc;
    private UsbEndpoint iEp;
    private UsbEndpoint oEp;
    private UsbPipe iPipe;
    private UsbPipe oPipe;
    
    public UsbComm() throws UsbException {
        // Runs close on JVM exit; close throws when nothing is open, and that exception is
        // swallowed.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override public void run() {
                try { UsbComm.this.close(); } catch (Exception e) {}
            }
        });
        if (rootHub == null)
            rootHub = UsbHostManager.getUsbServices().getRootUsbHub();
    }
    
    /**
     * A vid or pid of -1 matches any value and a null serial matches any serial. Only non-hub
     * devices are returned, in depth-first port order.
     */
    public static List findDevices(int vid, int pid, String serial) throws UsbException {
        if (rootHub == null)
            rootHub = UsbHostManager.getUsbServices().getRootUsbHub();
        ArrayList list = new ArrayList();
        find(rootHub, vid, pid, serial, list);
        return list;
    }
    
    private static void find(UsbHub hub, int vid, int pid, String serial, List list) throws UsbException {
        // The count is masked to 0..255 so that a byte value above 127 is not read as negative;
        // ports are numbered from 1.
        int nPort = hub.getNumberOfPorts() & 0xff;
        for (int j = 1; j <= nPort; j++) {
            UsbDevice dev = hub.getUsbPort((byte)j).getUsbDevice();
            if (dev == null) continue;
            if (dev.isUsbHub())
                find((UsbHub)dev, vid, pid, serial, list);
            else {
                UsbDeviceDescriptor desc = dev.getUsbDeviceDescriptor();
                // Descriptor ids are signed shorts, so vid is cast before comparing: vid 0x8086
                // becomes short -32634, which equals idVendor() for that vendor.
                if ((vid == -1 || (short)vid == desc.idVendor()) && (pid == -1 || (short)pid == desc.idProduct())) {
                    if (serial == null)
                        list.add(dev);
                    else {
                        String serno;
                        try {
                            serno = dev.getSerialNumberString();
                        } catch (java.io.UnsupportedEncodingException e) {
                            throw new UsbException(e.toString());
                        }
                        // A device that reports no serial string never matches a non-null serial.
                        if (serno != null && serno.equals(serial)) list.add(dev);
                    }                 
                }
            }
        }
    }
    
    /**
     * Searches only when both vid and pid are given; otherwise the device is cleared. The first
     * match is kept, and setDevice throws if pipes are open.
     */
    public UsbDevice findDevice(int vid, int pid, String serial) throws UsbException {
        UsbDevice devc = null;
        if (vid != -1 && pid != -1) {
            ArrayList list = new ArrayList();
            find(rootHub, vid, pid, serial, list);
            devc = list.isEmpty() ? null : (UsbDevice)list.get(0);
        }
        setDevice(devc);
        return dev;
    }
    
    public UsbDevice getDevice() {
        return dev;
    }
    
    /**
     * Takes the device's active configuration and drops any interface and endpoints from an
     * earlier open, so open must be called again.
     */
    public void setDevice(UsbDevice device) throws UsbException {
        if (iPipe != null || oPipe != null)
            throw new UsbException("Device is open");
        dev = device;
        conf = dev != null ? dev.getActiveUsbConfiguration() : null;
        ifc = null;
        iEp = null;
        oEp = null;
    }

    public UsbConfiguration getConfiguration() {
        return conf;
    }
    
    public UsbInterface getInterface() {
        return ifc;
    }
    
    public UsbInterface getInterface(int iface) {
        if (conf != null)
            return conf.getUsbInterface((byte)iface);
        else
            return null;
    }

    public static UsbInterface getInterface(UsbDevice device, int iface) {
        UsbConfiguration cfg = device.getActiveUsbConfiguration();
        return cfg.getUsbInterface((byte)iface);
    }
    
    /**
     * 0 returns the IN endpoint chosen by open, and any other value the OUT endpoint.
     */
    public UsbEndpoint getEndpoint(int epnum) {
        return epnum == 0 ? iEp : oEp;
    }
    
    public static UsbEndpoint getEndpoint(UsbInterface iface, int epnum) {
        List eps = iface.getUsbEndpoints();
        for (int j = 0; j < eps.size(); j++) {
            UsbEndpoint ep = (UsbEndpoint)eps.get(j);
            // The XOR picks the first non-OUT (IN) endpoint when epnum is 0, and the first OUT
            // endpoint for any other epnum.
            if ((epnum == 0) ^ (ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_OUT)) return ep;
        }
        return null;
    }
    
    public static final int DEV_SPEED_UNDEFINED = 0;
    public static final int DEV_SPEED_UNKNOWN =   1;
    public static final int DEV_SPEED_LOW =       2;
    public static final int DEV_SPEED_FULL =      3;
    
    public int getSpeed() {
        return getSpeed(dev);
    }
    
    /**
     * Any speed object other than unknown, low or full maps to DEV_SPEED_UNDEFINED.
     */
    public static int getSpeed(UsbDevice devc) {
        Object speed = devc.getSpeed();
        if (speed.equals(UsbConst.DEVICE_SPEED_UNKNOWN))
            return DEV_SPEED_UNKNOWN;
        else if (speed.equals(UsbConst.DEVICE_SPEED_LOW))
            return DEV_SPEED_LOW;
        else if (speed.equals(UsbConst.DEVICE_SPEED_FULL))
            return DEV_SPEED_FULL;
        else
            return DEV_SPEED_UNDEFINED;
    }
    
    public static final int DEV_CLASS_INTERFACE =   0;
    public static final int DEV_CLASS_CDC_CTRL =    2;
    public static final int DEV_CLASS_HUB =         9;
    public static final int DEV_CLASS_DIAGNOSTIC = 220;
    public static final int DEV_CLASS_MISC =       239;
    public static final int DEV_CLASS_VENDOR_SPEC =255;
        
    public static final int CFG_ATTR_SELF_POWER =  64;
    public static final int CFG_ATTR_REMOTE_WAKE = 32;
    
    public static final int IFC_CLASS_AUDIO =       1;
    public static final int IFC_CLASS_CDC_CTRL =    2;
    public static final int IFC_CLASS_HID =         3;
    public static final int IFC_CLASS_PHYSICAL =    5;
    public static final int IFC_CLASS_IMAGE =       6;
    public static final int IFC_CLASS_PRINTER =     7;
    public static final int IFC_CLASS_MASS_STORE =  8;
    public static final int IFC_CLASS_CDC_DATA =   10;
    public static final int IFC_CLASS_SMART_CARD = 11;
    public static final int IFC_CLASS_CONTENT_SEC= 13;
    public static final int IFC_CLASS_VIDEO =      14;
    public static final int IFC_CLASS_HEALTHCARE = 15;
    public static final int IFC_CLASS_DIAGNOSTIC =220;
    public static final int IFC_CLASS_WIRELESS =  224;
    public static final int IFC_CLASS_MISC =      239;
    public static final int IFC_CLASS_APP_SPEC =  254;
    public static final int IFC_CLASS_VENDOR_SPEC=255;
    
    public static final int EP_ATTR_CONTROL =       0;
    public static final int EP_ATTR_ISOCHRONOUS =   1;
    public static final int EP_ATTR_BULK =          2;
    public static final int EP_ATTR_INTERRUPT =     3;
    
    /**
     * ends 1 opens only the IN pipe, 2 only the OUT pipe, and any other value both. The first
     * endpoint found in each direction is used.
     */
    public void open(int iface, int ends, boolean force) throws UsbException {
        if (dev == null)
            throw new UsbException("No device set");
        if (iPipe != null || oPipe != null)
            throw new UsbException("Device is open");
        ifc = conf.getUsbInterface((byte)iface);
        if (ifc == null)
            throw new UsbException("Interface not found");
        ifc.claim(new Policy(force));
                
        List eps = ifc.getUsbEndpoints();
        oEp = null;
        iEp = null;
        for (int j = 0; j < eps.size(); j++) {
            UsbEndpoint ep = (UsbEndpoint)eps.get(j);
            if (ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_OUT) {
                if (oEp == null) oEp = ep;
            }
            else {
                if (iEp == null) iEp = ep;
            }
        }
        // With ends 1 only the IN endpoint is required, with ends 2 only OUT. The claim is
        // released before throwing so the interface is not left claimed.
        if ((iEp == null && ends != 2) || (oEp == null && ends != 1)) {
            ifc.release();
            throw new UsbException("Endpoint(s) not found");
        }
        if (ends != 2) {
            iPipe = iEp.getUsbPipe();
            // Only the IN pipe gets the listener, because only timed reads wait on it.
            iPipe.addUsbPipeListener(listener);
        }
        if (ends != 1) {
            oPipe = oEp.getUsbPipe();
        }
        try {
            if (iPipe != null)
                iPipe.open();
            if (oPipe != null)
                oPipe.open();
        }
        catch (UsbException e) {
            // close releases the interface and nulls both pipes, so a failed open leaves the
            // object ready for another attempt.
            close();
            throw e;
        }
        catch (RuntimeException e) {
            close();
            throw e;
        }
    }
    
    /**
     * Every step is tried even if an earlier one fails. The first exception of each kind is kept,
     * and a runtime exception is thrown in preference to a UsbException.
     */
    public void close() throws UsbException {
        UsbException ue = null;
        RuntimeException re = null;
        if (iPipe == null && oPipe == null)
            throw new UsbException("Device is not open");
        if (iPipe != null) {
            try {
                iPipe.removeUsbPipeListener(listener);
                // Cancels any IRP still pending from a timed-out read before the pipe is closed.
                iPipe.abortAllSubmissions();
                if (iPipe.isOpen()) iPipe.close();
            }
            catch (UsbException e) { if (ue == null) ue = e; }
            catch (RuntimeException e) { if (re == null) re = e; }
            iPipe = null;
        }
        if (oPipe != null) {
            try {
                if (oPipe.isOpen()) oPipe.close();
            }
            catch (UsbException e) { if (ue == null) ue = e; }
            catch (RuntimeException e) { if (re == null) re = e; }
            oPipe = null;
        }
        try {
            ifc.release();
        }
        catch (UsbException e) { if (ue == null) ue = e; }
        catch (RuntimeException e) { if (re == null) re = e; }
        if (re != null) throw re;
        if (ue != null) throw ue;
    }
    
    public int write(byte[] data) throws UsbException {
        return write(data, 0, data.length);
    }
    
    /**
     * Blocks until the transfer ends and returns the byte count actually sent, which can be less
     * than leng.
     */
    public int write(byte[] data, int offs, int leng) throws UsbException {
        if (oPipe == null)
            throw new UsbException("Out endpoint is not open");
        UsbIrp irp = oPipe.createUsbIrp();
        irp.setComplete(false);
        irp.setUsbException(null);
        irp.setData(data, offs, leng);
        oPipe.syncSubmit(irp);
        return irp.getActualLength();
    }
    
    public int read(byte[] data, int timeout) throws UsbException, UsbTimeoutException {
        return read(data, 0, data.length, timeout);
    }
    
    /**
     * A timeout of 0 blocks on syncSubmit with no limit; otherwise the wait is at most timeout
     * milliseconds. synchronized keeps one thread at a time registered in the listener.
     */
    synchronized public int read(byte[] data, int offs, int leng, int timeout) throws UsbException, UsbTimeoutException {
        if (iPipe == null)
            throw new UsbException("In endpoint is not open");
        UsbIrp irp = iPipe.createUsbIrp();
        irp.setComplete(false);
        irp.setUsbException(null);
        irp.setData(data, offs, leng);
        if (timeout == 0)
            iPipe.syncSubmit(irp);
        else {
            // Clears any stale interrupt status so it cannot cut the sleep short.
            Thread.interrupted();
            // Registered before the submit, so a transfer that ends before sleep starts still sets
            // the interrupt flag, and sleep then returns at once.
            listener.mainThread = Thread.currentThread();
            try {
                iPipe.asyncSubmit(irp);
                // The pipe listener interrupts this sleep when the transfer ends
                try { Thread.sleep(timeout); } catch (InterruptedException e) {}
            } finally {
                synchronized (listener) { listener.mainThread = null; }
            }
            // Clears an interrupt that arrived after sleep returned but before mainThread was
            // cleared, so the caller does not see a stray interrupt.
            Thread.interrupted();
        }
        // A transfer error is reported ahead of a timeout.
        UsbException re = irp.getUsbException();
        if (re != null)
            throw re;
        // Still incomplete after the sleep means timed out. The IRP is aborted so it cannot write
        // into data later, and abort failures are ignored.
        if (!irp.isComplete()) {
            try { iPipe.abortAllSubmissions();} catch (Exception e) {}
            throw new UsbTimeoutException();
        }
        return irp.getActualLength();
    }

    /**
     * Discards input by reading with a 100 ms timeout until a read times out, then returns the
     * total bytes discarded. A babble error means the device sent more than the buffer holds, so
     * the buffer doubles (64, 128, 256, …) and reading continues.
     */
    public int flush() throws UsbException {
        int leng = 0;
        byte[] data = new byte[64];        
        while (true) {
            try {
                leng += read(data, 100);
            }
            catch (UsbTimeoutException e) {
                break;
            }
            catch (UsbBabbleException e) {
                data = new byte[2 * data.length];
            }
        }
        return leng;
    }
}
