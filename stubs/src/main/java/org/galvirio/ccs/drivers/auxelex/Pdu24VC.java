// Stand-in for the driver of the quad box's 24V clean PDU board (see PduCommon): 12 channels at 24 V.
package org.galvirio.ccs.drivers.auxelex;

public class Pdu24VC extends PduHV {

    public Pdu24VC() {
        super(12, 24);
    }
}
