// Stand-in for the driver of the MCC USB-TC thermocouple module (see MccUsb).
package org.galvirio.ccs.drivers.mcc;

import javax.usb.UsbException;

public class MccTc extends MccUsb {

    public void open(String serial, boolean first) throws UsbException {
        open(1, serial, first);
    }
}
