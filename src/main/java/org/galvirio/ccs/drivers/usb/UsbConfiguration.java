package org.galvirio.ccs.drivers.usb;


/**
 * A configuration of a USB device.
 */
public class UsbConfiguration {

    private final javax.usb.UsbConfiguration cfg;

    UsbConfiguration(javax.usb.UsbConfiguration cfg) {
        this.cfg = cfg;
    }

    public UsbConfigurationDescriptor getDescriptor() {
        return new UsbConfigurationDescriptor(cfg.getUsbConfigurationDescriptor());
    }

    public String getString() {
        return UsbDevice.string(cfg::getConfigurationString);
    }

    /** Returns the interface with this number, or null. */
    public UsbInterface getInterface(int number) {
        return UsbInterface.of(cfg.getUsbInterface((byte) number));
    }
}
