// Stand-in for the driver of the quad box's 24V dirty PDU board (see PduCommon): 12 channels at 24 V.
package org.galvirio.ccs.drivers.auxelex;

public class Pdu24VD extends PduHV {

    public Pdu24VD() {
        super(12, 24);
    }
}
