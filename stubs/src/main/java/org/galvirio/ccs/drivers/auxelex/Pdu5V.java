// Stand-in for the driver of the quad box's 5V PDU board (see PduCommon): 20 channels at 5 V.
package org.galvirio.ccs.drivers.auxelex;

public class Pdu5V extends PduCommon {

    public Pdu5V() {
        super(20, 5);
    }
}
