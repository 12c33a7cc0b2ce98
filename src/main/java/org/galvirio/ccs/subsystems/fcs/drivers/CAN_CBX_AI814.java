package org.galvirio.ccs.subsystems.fcs.drivers;

/**
 * CAN_CBX_AI814: driver for a CANopen board with 8 analog inputs, 14 bits.
 */

public interface CAN_CBX_AI814  {
    public void readValue(int channelID);
    
}
