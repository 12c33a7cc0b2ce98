package org.galvirio.ccs.drivers.usb;

/**
 * This class represents a USB descriptor.
 */
public class UsbDescriptor
{
    /**
     * The raw signed bytes are kept; the accessors convert them when read.
     */
    private final byte bLength;
    private final byte bDescriptorType;
    /**
     * Create the descriptor.
     * @param bLength The descriptor length field
     * @param bDescriptorType Descriptor type field
     */
    public UsbDescriptor (byte bLength,
                          byte bDescriptorType)
    {
        this.bLength = bLength;
        this.bDescriptorType = bDescriptorType;
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Get the descriptor length
     * @return descriptor length
     */
    public int bLength ()
    {
        // Masking returns 0..255, so a byte of 0xff gives 255 rather than -1.
        return bLength & 0xff;
    }
//
//-------------------------------------------------------------------------
//
    /**
     * Get the descriptor type
     * @return descriptor type
     */
    public int bDescriptorType ()
    {
        return bDescriptorType & 0xff;
    }
}
