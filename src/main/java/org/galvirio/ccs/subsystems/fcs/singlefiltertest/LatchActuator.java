/*
 * Holds a latch motor's settings, which are its current limit, its speed voltage and that
 * voltage's two integer bounds, and declares the open, close and power-off actions that each
 * concrete motor implements. Each action returns a message string.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupName;

/**
 * The motor of an autochanger latch of the single-filter test, driven by a current limit and a
 * speed voltage (positive to open, negative to close).
 */
public abstract class LatchActuator {

    /**
     * The constructor leaves this unset, so it holds only what the annotated lookup assigns.
     */
    @LookupName
    protected String name;

    @ConfigurationParameter(description = "Current limit sent to the latch motor, in volts")
    protected double currentLimitInVolt;

    @ConfigurationParameter(description = "Speed voltage sent to the latch motor, in volts")
    protected double speedVoltageInVolt;

    /**
     * These bounds are stored as given, and nothing in this class compares speedVoltageInVolt with
     * them.
     */
    protected int speedVoltageMinValue;
    protected int speedVoltageMaxValue;

    public LatchActuator(double currentLimitInVolt, double speedVoltageInVolt, int speedVoltageMinValue, int speedVoltageMaxValue) {
        this.currentLimitInVolt = currentLimitInVolt;
        this.speedVoltageInVolt = speedVoltageInVolt;
        this.speedVoltageMinValue = speedVoltageMinValue;
        this.speedVoltageMaxValue = speedVoltageMaxValue;
    }

    public String getName() {
        return name;
    }

    public double getCurrentLimitInVolt() {
        return currentLimitInVolt;
    }

    public double getSpeedVoltageInVolt() {
        return speedVoltageInVolt;
    }

    public int getSpeedVoltageMinValue() {
        return speedVoltageMinValue;
    }

    public int getSpeedVoltageMaxValue() {
        return speedVoltageMaxValue;
    }

    /**
     * The simulated motor, for example, switches its latch's lock and unlock inputs and returns
     * its name followed by "is OPEN".
     */
    public abstract String open();

    public abstract String close();

    public abstract String powerOff();
}
