/*
 * Wraps one javax.usb interface setting and turns its settings, descriptor, string and endpoints
 * into this package's wrappers. Setting lookups go through of, so a missing setting comes back as
 * null rather than as a wrapper around null. Numbers pass to the library as bytes and come back
 * masked to 0..255.
 */
package org.galvirio.ccs.drivers.usb;

import java.util.ArrayList;
import java.util.List;


/**
 * One setting of a USB interface.
 */
public class UsbInterface {

    final javax.usb.UsbInterface ifc;

    UsbInterface(javax.usb.UsbInterface ifc) {
        this.ifc = ifc;
    }

    static UsbInterface of(javax.usb.UsbInterface ifc) {
        return ifc == null ? null : new UsbInterface(ifc);
    }

    public UsbInterface getActiveSetting() {
        return of(ifc.getActiveSetting());
    }

    /** Returns the setting with this number, or null. */
    public UsbInterface getSetting(int number) {
        // The cast keeps only the low 8 bits, so 256 looks up setting 0.
        return of(ifc.getSetting((byte) number));
    }

    public int getActiveSettingNumber() {
        return ifc.getActiveSettingNumber() & 0xff;
    }

    public int getNumSettings() {
        return ifc.getNumSettings();
    }

    public UsbInterfaceDescriptor getDescriptor() {
        return new UsbInterfaceDescriptor(ifc.getUsbInterfaceDescriptor());
    }

    public String getString() {
        return UsbDevice.string(ifc::getInterfaceString);
    }

    public List<UsbEndpoint> getEndpoints() {
        List<UsbEndpoint> eps = new ArrayList<>();
        // The library returns an untyped list, so each element is cast. Each call builds a new
        // list of new wrappers.
        for (Object ep : ifc.getUsbEndpoints()) {
            eps.add(new UsbEndpoint((javax.usb.UsbEndpoint) ep));
        }
        return eps;
    }

    /** Returns the endpoint with this address, or null. */
    public UsbEndpoint getEndpoint(int address) {
        // Uses the same byte cast as getSetting: address 129 is passed as the byte -127.
        javax.usb.UsbEndpoint ep = ifc.getUsbEndpoint((byte) address);
        return ep == null ? null : new UsbEndpoint(ep);
    }
}
