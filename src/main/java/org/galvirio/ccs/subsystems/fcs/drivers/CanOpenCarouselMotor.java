/*
 * Abstract base for a carousel motor that is also a CANopen device; it holds the serial number,
 * bus ID, engine state, velocity limits and required position.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.drivers.canopen.ICanOpenDevice;
import org.galvirio.ccs.subsystems.fcs.common.EngineState;
import org.galvirio.ccs.subsystems.fcs.common.Motor;


public abstract class CanOpenCarouselMotor implements Motor, ICanOpenDevice {
    String serialNumber;
    Integer canBusID;
    EngineState engineState;
    double maximalVelocity;
    double nominalVelocity;
    private double requiredPosition;
    
    
}
