package org.galvirio.ccs.subsystems.fcs.drivers;

/**
 * CAN_CBX_AO412: driver for a CANopen board with 4 analog outputs, 12 bits.
 */


public interface CAN_CBX_AO412  {
    public int writeValue();
}
