/*
 * HV-type PDU device on a new Pdu48V driver, switch device 4.
 */
package org.galvirio.ccs.subsystem.power;

import org.galvirio.ccs.drivers.auxelex.Pdu48V;

public class Pdu48vDevice extends PduHvDevice {

    public Pdu48vDevice() {
        super(new Pdu48V(), "48V", 4);
    }

}
