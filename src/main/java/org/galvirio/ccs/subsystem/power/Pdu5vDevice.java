/*
 * Common PDU device on a new Pdu5V driver, switch device 1.
 */
package org.galvirio.ccs.subsystem.power;

import org.galvirio.ccs.drivers.auxelex.Pdu5V;

public class Pdu5vDevice extends PduCommonDevice {

    public Pdu5vDevice() {
        super(new Pdu5V(), "5V", 1);
    }

}
