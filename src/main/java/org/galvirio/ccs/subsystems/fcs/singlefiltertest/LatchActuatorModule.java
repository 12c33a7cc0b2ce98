package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

/**
 * The motor of a latch, as the mid generation's latches name it: a {@link LatchActuator}.
 */
public abstract class LatchActuatorModule extends LatchActuator {

    public LatchActuatorModule(double currentLimitInVolt, double speedVoltageInVolt, int speedVoltageMinValue, int speedVoltageMaxValue) {
        super(currentLimitInVolt, speedVoltageInVolt, speedVoltageMinValue, speedVoltageMaxValue);
    }
}
