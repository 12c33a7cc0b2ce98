/*
 * HV-type PDU device on a new Pdu24VC driver, switch device 2.
 */
package org.galvirio.ccs.subsystem.power;

import org.galvirio.ccs.drivers.auxelex.Pdu24VC;

public class Pdu24vcDevice extends PduHvDevice {

    public Pdu24vcDevice() {
        super(new Pdu24VC(), "24V clean", 2);
    }

}
