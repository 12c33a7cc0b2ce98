/*
 * Gives a javax.usb interface descriptor's fields as ints from 0 to 255. Each signed byte is
 * masked with 0xff, so codes of 0x80 and above do not come back negative.
 */
package org.galvirio.ccs.drivers.usb;

/**
 * A USB interface descriptor.
 */
public class UsbInterfaceDescriptor extends UsbDescriptor {

    private final javax.usb.UsbInterfaceDescriptor desc;

    UsbInterfaceDescriptor(javax.usb.UsbInterfaceDescriptor desc) {
        // Length and type go to the base class; the other fields are read from desc on each call.
        super(desc.bLength(), desc.bDescriptorType());
        this.desc = desc;
    }

    public int bInterfaceNumber() { return desc.bInterfaceNumber() & 0xff; }

    /**
     * This is masked the same way as UsbInterface.getActiveSettingNumber, so the two values
     * compare directly.
     */
    public int bAlternateSetting() { return desc.bAlternateSetting() & 0xff; }

    public int bNumEndpoints() { return desc.bNumEndpoints() & 0xff; }

    public int bInterfaceClass() { return desc.bInterfaceClass() & 0xff; }

    public int bInterfaceSubClass() { return desc.bInterfaceSubClass() & 0xff; }

    public int bInterfaceProtocol() { return desc.bInterfaceProtocol() & 0xff; }
}
