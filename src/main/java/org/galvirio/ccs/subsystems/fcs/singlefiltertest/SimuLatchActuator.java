package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

/**
 * A simulated latch motor of the single-filter test: opening puts its latch's unlock sensor on
 * and its lock sensor off, closing the reverse, on the simulated input module of the latches.
 */
public class SimuLatchActuator extends LatchActuator {

    private SimuCompactIO filterSensorsDIO;
    private int lockInput;
    private int unlockInput;

    public SimuLatchActuator(double currentLimitInVolt, double speedVoltageInVolt, int speedVoltageMinValue, int speedVoltageMaxValue) {
        super(currentLimitInVolt, speedVoltageInVolt, speedVoltageMinValue, speedVoltageMaxValue);
    }

    @Override
    public String open() {
        filterSensorsDIO.simulateInput(lockInput, false);
        filterSensorsDIO.simulateInput(unlockInput, true);
        return name + " is OPEN";
    }

    @Override
    public String close() {
        filterSensorsDIO.simulateInput(unlockInput, false);
        filterSensorsDIO.simulateInput(lockInput, true);
        return name + " is CLOSED";
    }

    @Override
    public String powerOff() {
        return name + " is POWER OFF";
    }
}
