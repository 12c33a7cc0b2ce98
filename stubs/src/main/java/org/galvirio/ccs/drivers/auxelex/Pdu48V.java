// Stand-in for the driver of the quad box's 48V PDU board (see PduCommon): 8 channels at 48 V.
package org.galvirio.ccs.drivers.auxelex;

public class Pdu48V extends PduHV {

    public Pdu48V() {
        super(8, 48);
    }
}
