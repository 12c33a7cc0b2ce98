// Stand-in for the javax.usb implementation and the USB bus behind it (named in
// javax.usb.properties): no USB devices can be had here. The bus holds two devices, each with
// configuration 1 and vendor-class interface 0 (one setting); the standard set-configuration and
// set-interface requests are kept. On port 1 of the root hub: vendor 0x1234, product 0x5678,
// serial "0001", with two bulk endpoints, 0x81 in and 0x02 out; what is written to the out
// endpoint is what the in endpoint reads; vendor control requests write and read a memory per
// request number, at the offset wValue. On port 2: the AD7794 evaluation board (Ad7794Board),
// vendor 0x04b4, product 0x8613, serial "0002", with no endpoints; its vendor requests are the
// board's. Only the members the programs call are answered.
package org.galvirio.ccs.stubs.usb;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConfigurationDescriptor;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;
import javax.usb.UsbPort;
import javax.usb.UsbServices;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbControlIrp;
import javax.usb.util.DefaultUsbIrp;

public class StandInUsbServices implements UsbServices {

    /** Answers one call of a proxied interface; null means the member is not answered. */
    private interface Handler {
        Object call(String name, Object[] args) throws Exception;
    }

    /** The vendor control requests of a device; returns the number of bytes moved. */
    interface VendorRequests {
        int control(int request, boolean read, int value, int index, byte[] data, int offset, int length)
            throws UsbException;
    }

    private static final Object NONE = new Object();

    private final UsbHub rootHub;

    public StandInUsbServices() {
        Device[] devs = {new Device((short) 0x1234, (short) 0x5678, "Loopback device", "0001", "Loopback", memories()),
                         new Device((short) 0x04b4, (short) 0x8613, "AD7794 evaluation board", "0002", null,
                                    new Ad7794Board())};
        UsbHub[] hub = new UsbHub[1];
        UsbPort[] port = new UsbPort[devs.length];
        for (int j = 0; j < devs.length; j++) {
            Device dev = devs[j];
            byte number = (byte) (j + 1);
            port[j] = dev.port = proxy(UsbPort.class, (name, args) -> {
                switch (name) {
                case "getUsbDevice": return dev.dev;
                case "isUsbDeviceAttached": return true;
                case "getPortNumber": return number;
                case "getUsbHub": return hub[0];
                default: return null;
                }
            });
        }
        hub[0] = proxy(UsbHub.class, (name, args) -> {
            switch (name) {
            case "isUsbHub": case "isRootUsbHub": return true;
            case "getNumberOfPorts": return (byte) port.length;
            case "getUsbPort": int n = (Byte) args[0]; return n >= 1 && n <= port.length ? port[n - 1] : NONE;
            case "getAttachedUsbDevices": return Arrays.asList(devs[0].dev, devs[1].dev);
            default: return null;
            }
        });
        rootHub = hub[0];
    }

    /** A memory per request number, written and read at the offset wValue. */
    static VendorRequests memories() {
        Map<Integer, byte[]> vendorMemory = new HashMap<>();
        return (request, read, value, index, data, offset, length) -> {
            byte[] mem = vendorMemory.computeIfAbsent(request, k -> new byte[0x10000]);
            int len = Math.min(length, mem.length - value);
            if (read) {
                System.arraycopy(mem, value, data, offset, len);
            } else {
                System.arraycopy(data, offset, mem, value, len);
            }
            return len;
        };
    }

    /** A device on the bus and its state. */
    private static class Device {

        private final List<Byte> loopData = new ArrayList<>();
        private final List<UsbIrp> pendingReads = new ArrayList<>();
        private final List<UsbPipeListener> inListeners = new ArrayList<>();
        private final VendorRequests vendor;
        private byte activeConfig = 1;
        private boolean claimed;
        private final boolean[] pipeOpen = new boolean[2];
        private UsbPipe inPipe;
        private final UsbDevice dev;
        private UsbPort port;

        /** A device with the two loopback endpoints when it has an interface name, else none. */
        Device(short vid, short pid, String product, String serial, String ifcName, VendorRequests vendor) {
            this.vendor = vendor;
            UsbDeviceDescriptor devDesc = values(UsbDeviceDescriptor.class, "bLength", (byte) 18, "bDescriptorType", (byte) 1,
                "bcdUSB", (short) 0x0200, "bDeviceClass", (byte) 0, "bDeviceSubClass", (byte) 0, "bDeviceProtocol", (byte) 0,
                "bMaxPacketSize0", (byte) 64, "idVendor", vid, "idProduct", pid, "bcdDevice", (short) 0x0100,
                "iManufacturer", (byte) 1, "iProduct", (byte) 2, "iSerialNumber", (byte) 3, "bNumConfigurations", (byte) 1);
            UsbConfigurationDescriptor cfgDesc = values(UsbConfigurationDescriptor.class, "bLength", (byte) 9,
                "bDescriptorType", (byte) 2, "wTotalLength", (short) 32, "bNumInterfaces", (byte) 1, "bConfigurationValue", (byte) 1,
                "iConfiguration", (byte) 0, "bmAttributes", (byte) 0x80, "bMaxPower", (byte) 50);
            UsbInterfaceDescriptor ifcDesc = values(UsbInterfaceDescriptor.class, "bLength", (byte) 9, "bDescriptorType", (byte) 4,
                "bInterfaceNumber", (byte) 0, "bAlternateSetting", (byte) 0, "bNumEndpoints", (byte) (ifcName == null ? 0 : 2),
                "bInterfaceClass", (byte) 0xff, "bInterfaceSubClass", (byte) 0, "bInterfaceProtocol", (byte) 0, "iInterface", (byte) 0);
            UsbDevice[] dev = new UsbDevice[1];
            UsbConfiguration[] cfg = new UsbConfiguration[1];
            UsbInterface[] ifc = new UsbInterface[1];
            List<UsbEndpoint> eps = ifcName == null ? List.of() : List.of(endpoint((byte) 0x81, ifc), endpoint((byte) 0x02, ifc));
            ifc[0] = proxy(UsbInterface.class, (name, args) -> {
                switch (name) {
                case "claim": if (claimed) throw new UsbClaimException("Interface is claimed"); claimed = true; return NONE;
                case "release": if (!claimed) throw new UsbClaimException("Interface is not claimed"); claimed = false; return NONE;
                case "isClaimed": return claimed;
                case "isActive": return true;
                case "getUsbEndpoints": return eps;
                case "getUsbEndpoint":
                    for (UsbEndpoint ep : eps) if (ep.getUsbEndpointDescriptor().bEndpointAddress() == (Byte) args[0]) return ep;
                    return NONE;
                case "getUsbInterfaceDescriptor": return ifcDesc;
                case "getInterfaceString": return ifcName == null ? NONE : ifcName;
                case "getActiveSetting": return ifc[0];
                case "getSetting": return (Byte) args[0] == 0 ? ifc[0] : NONE;
                case "getActiveSettingNumber": return (byte) 0;
                case "getNumSettings": return 1;
                case "getUsbConfiguration": return cfg[0];
                default: return null;
                }
            });
            cfg[0] = proxy(UsbConfiguration.class, (name, args) -> {
                switch (name) {
                case "getUsbInterface": return (Byte) args[0] == 0 ? ifc[0] : NONE;
                case "getUsbInterfaces": return Arrays.asList(ifc[0]);
                case "getUsbConfigurationDescriptor": return cfgDesc;
                case "getConfigurationString": return "Default";
                case "isActive": return activeConfig == 1;
                case "getUsbDevice": return dev[0];
                default: return null;
                }
            });
            dev[0] = proxy(UsbDevice.class, (name, args) -> {
                switch (name) {
                case "isUsbHub": return false;
                case "getUsbDeviceDescriptor": return devDesc;
                case "getManufacturerString": return "Stand-in";
                case "getProductString": return product;
                case "getSerialNumberString": return serial;
                case "getSpeed": return UsbConst.DEVICE_SPEED_FULL;
                case "getParentUsbPort": return port;
                case "isConfigured": return activeConfig != 0;
                case "getActiveUsbConfigurationNumber": return activeConfig;
                case "getActiveUsbConfiguration": return activeConfig == 1 ? cfg[0] : NONE;
                case "getUsbConfiguration": return (Byte) args[0] == 1 ? cfg[0] : NONE;
                case "getUsbConfigurations": return Arrays.asList(cfg[0]);
                case "createUsbControlIrp":
                    return new DefaultUsbControlIrp((Byte) args[0], (Byte) args[1], (Short) args[2], (Short) args[3]);
                // A control request is carried out and completed before either submit method
                // returns, so asyncSubmit blocks here just like syncSubmit, unlike javax.usb,
                // where an asynchronous submission returns while the request is still in progress.
                case "syncSubmit": case "asyncSubmit": control((UsbControlIrp) args[0]); return NONE;
                default: return null;
                }
            });
            this.dev = dev[0];
        }

        private UsbEndpoint endpoint(byte address, UsbInterface[] ifc) {
            boolean input = (address & 0x80) != 0;
            UsbEndpointDescriptor desc = values(UsbEndpointDescriptor.class, "bLength", (byte) 7, "bDescriptorType", (byte) 5,
                "bEndpointAddress", address, "bmAttributes", (byte) 2, "wMaxPacketSize", (short) 64, "bInterval", (byte) 0);
            UsbEndpoint[] ep = new UsbEndpoint[1];
            UsbPipe pipe = proxy(UsbPipe.class, (name, args) -> {
                int ix = input ? 0 : 1;
                switch (name) {
                // Opening without a claimed interface throws a plain UsbException here, whereas
                // javax.usb throws UsbNotClaimedException, which is a runtime exception.
                case "open": checkClaimed(); if (pipeOpen[ix]) throw new UsbException("Pipe is open"); pipeOpen[ix] = true; return NONE;
                // Closing always succeeds here, even when the pipe is already closed or reads are
                // still pending, whereas javax.usb throws UsbNotOpenException for a pipe that is
                // not open and UsbException while submissions are pending.
                case "close": pipeOpen[ix] = false; return NONE;
                case "isOpen": return pipeOpen[ix];
                case "isActive": return true;
                case "getUsbEndpoint": return ep[0];
                case "createUsbIrp": return new DefaultUsbIrp();
                case "addUsbPipeListener": if (input) inListeners.add((UsbPipeListener) args[0]); return NONE;
                case "removeUsbPipeListener": inListeners.remove(args[0]); return NONE;
                // Pending reads are only dropped here and never completed, unlike javax.usb, where
                // each aborted submission completes with an exception.
                case "abortAllSubmissions": synchronized (this) { pendingReads.clear(); } return NONE;
                case "syncSubmit": case "asyncSubmit":
                    // Submitting on a closed pipe throws a plain UsbException here, whereas
                    // javax.usb throws UsbNotOpenException, which is a runtime exception.
                    if (!pipeOpen[ix]) throw new UsbException("Pipe is not open");
                    UsbIrp irp = (UsbIrp) args[0];
                    if (input) {
                        synchronized (this) { pendingReads.add(irp); }
                        completeReads();
                    } else {
                        synchronized (this) {
                            for (int j = 0; j < irp.getLength(); j++) loopData.add(irp.getData()[irp.getOffset() + j]);
                        }
                        irp.setActualLength(irp.getLength());
                        irp.complete();
                        completeReads();
                    }
                    if (name.equals("syncSubmit")) irp.waitUntilComplete();
                    return NONE;
                default: return null;
                }
            });
            if (input) {
                inPipe = pipe;
            }
            ep[0] = proxy(UsbEndpoint.class, (name, args) -> {
                switch (name) {
                case "getDirection": return input ? UsbConst.ENDPOINT_DIRECTION_IN : UsbConst.ENDPOINT_DIRECTION_OUT;
                case "getType": return UsbConst.ENDPOINT_TYPE_BULK;
                case "getUsbEndpointDescriptor": return desc;
                case "getUsbPipe": return pipe;
                case "getUsbInterface": return ifc[0];
                default: return null;
                }
            });
            return ep[0];
        }

        private void checkClaimed() throws UsbException {
            if (!claimed) {
                throw new UsbException("Interface is not claimed");
            }
        }

        /** Completes pending reads from the looped-back data, in order, and tells the listeners. */
        private void completeReads() {
            List<UsbIrp> done = new ArrayList<>();
            synchronized (this) {
                while (!pendingReads.isEmpty() && !loopData.isEmpty()) {
                    UsbIrp irp = pendingReads.remove(0);
                    int n = Math.min(irp.getLength(), loopData.size());
                    for (int j = 0; j < n; j++) {
                        irp.getData()[irp.getOffset() + j] = loopData.remove(0);
                    }
                    irp.setActualLength(n);
                    done.add(irp);
                }
            }
            for (UsbIrp irp : done) {
                irp.complete();
                for (UsbPipeListener lsnr : new ArrayList<>(inListeners)) {
                    lsnr.dataEventOccurred(new UsbPipeDataEvent(inPipe, irp));
                }
            }
        }

        private synchronized void control(UsbControlIrp irp) throws UsbException {
            int type = irp.bmRequestType() & 0x60;
            boolean read = (irp.bmRequestType() & 0x80) != 0;
            int value = irp.wValue() & 0xffff;
            if (type == 0 && irp.bRequest() == UsbConst.REQUEST_SET_CONFIGURATION) {
                if (value > 1) throw new UsbException("No configuration " + value);
                activeConfig = (byte) value;
            } else if (type == 0 && irp.bRequest() == UsbConst.REQUEST_SET_INTERFACE) {
                if (value != 0 || irp.wIndex() != 0) throw new UsbException("No such interface setting");
            } else if (type == UsbConst.REQUESTTYPE_TYPE_VENDOR) {
                irp.setActualLength(vendor.control(irp.bRequest() & 0xff, read, value, irp.wIndex() & 0xffff,
                                                   irp.getData(), irp.getOffset(), irp.getLength()));
            } else {
                // Standard requests other than set-configuration and set-interface, such as
                // get-descriptor, are refused here, although a real USB device must answer them;
                // descriptors are given only through the descriptor getters.
                throw new UsbException("Request not supported");
            }
            irp.complete();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> cls, Handler handler) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (prx, method, args) -> {
            String name = method.getName();
            if (name.equals("equals")) return prx == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(prx);
            if (name.equals("toString")) return cls.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(prx));
            Object result = handler.call(name, args);
            // Any member that a handler does not answer throws UnsupportedOperationException here,
            // whereas a javax.usb implementation answers every member of these interfaces.
            if (result == null) throw new UnsupportedOperationException(cls.getSimpleName() + "." + name);
            return result == NONE ? null : result;
        });
    }

    private static <T> T values(Class<T> cls, Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int j = 0; j < pairs.length; j += 2) {
            map.put((String) pairs[j], pairs[j + 1]);
        }
        return proxy(cls, (name, args) -> map.get(name));
    }

    @Override
    public UsbHub getRootUsbHub() {
        return rootHub;
    }

    /**
     * Listeners are ignored and no event is ever sent, unlike javax.usb, where they are told of
     * each device that is attached or detached.
     */
    @Override
    public void addUsbServicesListener(UsbServicesListener listener) {
    }

    @Override
    public void removeUsbServicesListener(UsbServicesListener listener) {
    }

    @Override
    public String getApiVersion() {
        return "1.0.2";
    }

    @Override
    public String getImpVersion() {
        return "1.0";
    }

    @Override
    public String getImpDescription() {
        return "Stand-in USB bus with a loopback device and an AD7794 evaluation board";
    }
}
