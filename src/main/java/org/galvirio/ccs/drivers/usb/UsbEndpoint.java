package org.galvirio.ccs.drivers.usb;

/**
 * An endpoint of a USB interface setting.
 */
public class UsbEndpoint {

    final javax.usb.UsbEndpoint ep;

    UsbEndpoint(javax.usb.UsbEndpoint ep) {
        this.ep = ep;
    }

    public UsbEndpointDescriptor getDescriptor() {
        return new UsbEndpointDescriptor(ep.getUsbEndpointDescriptor());
    }
}
