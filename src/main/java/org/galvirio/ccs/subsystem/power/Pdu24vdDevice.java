/*
 * HV-type PDU device on a new Pdu24VD driver, switch device 3.
 */
package org.galvirio.ccs.subsystem.power;

import org.galvirio.ccs.drivers.auxelex.Pdu24VD;

public class Pdu24vdDevice extends PduHvDevice {

    public Pdu24vdDevice() {
        super(new Pdu24VD(), "24V dirty", 3);
    }

}
