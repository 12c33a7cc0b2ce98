/*
 * Wraps a javax.usb configuration descriptor, passing its length and type to the UsbDescriptor
 * base. Each byte field is returned masked with 0xff so that values above 127 come out positive; a
 * bMaxPower byte of 0xFA gives 250, or 500 mA.
 */
package org.galvirio.ccs.drivers.usb;

/**
 * A USB configuration descriptor.
 */
public class UsbConfigurationDescriptor extends UsbDescriptor {

    private final javax.usb.UsbConfigurationDescriptor desc;

    UsbConfigurationDescriptor(javax.usb.UsbConfigurationDescriptor desc) {
        super(desc.bLength(), desc.bDescriptorType());
        this.desc = desc;
    }

    public int bNumInterfaces() { return desc.bNumInterfaces() & 0xff; }

    public int bConfigurationValue() { return desc.bConfigurationValue() & 0xff; }

    public int bmAttributes() { return desc.bmAttributes() & 0xff; }

    /** The maximum power, in units of 2 mA. */
    public int bMaxPower() { return desc.bMaxPower() & 0xff; }
}
