package org.galvirio.ccs.drivers.usb;

import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Finds USB devices, through the javax.usb implementation named in javax.usb.properties. A
 * device's bus number is the root-hub port its branch hangs from, and its address is its port on
 * its own hub.
 */
public class UsbLib {

    private UsbLib() {
    }

    /**
     * Returns the devices (hubs aside) with this vendor and product id (-1 for any) and serial
     * number (null for any), in bus order.
     */
    public static List<UsbDevice> getDevices(int vid, int pid, String serial) throws DriverException {
        List<UsbDevice> list = new ArrayList<>();
        try {
            UsbHub root = UsbHostManager.getUsbServices().getRootUsbHub();
            int nPort = root.getNumberOfPorts() & 0xff;
            for (int bus = 1; bus <= nPort; bus++) {
                find(root.getUsbPort((byte) bus).getUsbDevice(), bus, bus, vid, pid, serial, list);
            }
        } catch (UsbException e) {
            throw new DriverException("Error searching the USB bus: " + e.getMessage(), e);
        }
        return list;
    }

    /** Returns the index'th device that matches (see getDevices). */
    public static UsbDevice getDevice(int vid, int pid, String serial, int index) throws DriverException {
        List<UsbDevice> list = getDevices(vid, pid, serial);
        if (index < 0 || index >= list.size()) {
            throw new DriverException("USB device not found");
        }
        return list.get(index);
    }

    private static void find(javax.usb.UsbDevice dev, int bus, int addr, int vid, int pid, String serial,
                             List<UsbDevice> list) throws UsbException {
        if (dev == null) {
            return;
        }
        if (dev.isUsbHub()) {
            UsbHub hub = (UsbHub) dev;
            int nPort = hub.getNumberOfPorts() & 0xff;
            for (int j = 1; j <= nPort; j++) {
                find(hub.getUsbPort((byte) j).getUsbDevice(), bus, j, vid, pid, serial, list);
            }
            return;
        }
        javax.usb.UsbDeviceDescriptor desc = dev.getUsbDeviceDescriptor();
        if ((vid == -1 || (short) vid == desc.idVendor()) && (pid == -1 || (short) pid == desc.idProduct())
              && (serial == null || serial.equals(UsbDevice.string(dev::getSerialNumberString)))) {
            list.add(new UsbDevice(dev, bus, addr));
        }
    }
}
