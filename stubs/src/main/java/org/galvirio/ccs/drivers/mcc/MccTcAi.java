// Stand-in for the driver of the MCC USB-TC-AI module (see MccUsb).
package org.galvirio.ccs.drivers.mcc;

import javax.usb.UsbException;

public class MccTcAi extends MccUsb {

    public void open(String serial, boolean first) throws UsbException {
        open(0, serial, first);
    }
}
