package org.galvirio.ccs.drivers.usb;

/**
 * A USB transfer did not complete within its timeout.
 */
public class UsbTimeoutException extends javax.usb.UsbException {

    private static final long serialVersionUID = 1L;

    public UsbTimeoutException() {
        super("USB transfer timed out");
    }
}
