/*
 * Wraps a javax.usb device descriptor and gives each field as a non-negative int. The library
 * returns these fields as signed bytes or shorts, so each getter masks single-byte fields with
 * 0xff and two-byte fields with 0xffff.
 */
package org.galvirio.ccs.drivers.usb;

/**
 * A USB device descriptor.
 */
public class UsbDeviceDescriptor extends UsbDescriptor {

    private final javax.usb.UsbDeviceDescriptor desc;

    UsbDeviceDescriptor(javax.usb.UsbDeviceDescriptor desc) {
        // The base class takes the header fields from desc, so a null desc fails here.
        super(desc.bLength(), desc.bDescriptorType());
        this.desc = desc;
    }

    public int bcdUSB() { return desc.bcdUSB() & 0xffff; }

    public int bDeviceClass() { return desc.bDeviceClass() & 0xff; }

    public int bDeviceSubClass() { return desc.bDeviceSubClass() & 0xff; }

    public int bDeviceProtocol() { return desc.bDeviceProtocol() & 0xff; }

    public int bMaxPacketSize0() { return desc.bMaxPacketSize0() & 0xff; }

    /**
     * A short of -1 masked with 0xffff gives 65535, so ids from 0x8000 up do not read as negative.
     */
    public int idVendor() { return desc.idVendor() & 0xffff; }

    public int idProduct() { return desc.idProduct() & 0xffff; }

    public int bNumConfigurations() { return desc.bNumConfigurations() & 0xff; }
}
