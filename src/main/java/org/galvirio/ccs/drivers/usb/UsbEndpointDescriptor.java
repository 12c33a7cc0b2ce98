/*
 * Gives a javax.usb endpoint descriptor's fields as unsigned ints: the bytes are masked with 0xff,
 * and the two-byte packet size with 0xffff.
 */
package org.galvirio.ccs.drivers.usb;

/**
 * A USB endpoint descriptor.
 */
public class UsbEndpointDescriptor extends UsbDescriptor {

    private final javax.usb.UsbEndpointDescriptor desc;

    UsbEndpointDescriptor(javax.usb.UsbEndpointDescriptor desc) {
        super(desc.bLength(), desc.bDescriptorType());
        this.desc = desc;
    }

    /**
     * An address of 0x81 arrives as the byte -127; the mask turns it back into 129.
     */
    public int bEndpointAddress() { return desc.bEndpointAddress() & 0xff; }

    public int bmAttributes() { return desc.bmAttributes() & 0xff; }

    public int wMaxPacketSize() { return desc.wMaxPacketSize() & 0xffff; }

    public int bInterval() { return desc.bInterval() & 0xff; }
}
