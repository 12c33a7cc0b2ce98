/*
 * Converts the latch's volt settings into raw values and writes them to two analog outputs of a
 * CANopen DAC, one for the motor current limit and one for the speed voltage. Opening writes both
 * values as positive numbers. Closing writes the same current limit with the speed value negated.
 * Powering off writes zero to both outputs.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenDAC;

public class CanOpenLatchActuatorModule extends LatchActuatorModule {

    /**
     * Every write goes to this DAC; it is given in the constructor and never replaced.
     */
    private CanOpenDAC dac;

    /**
     * Channel numbers passed as the first argument of each writeAnalogOutput call; the setters
     * change them for every later open, close and powerOff call.
     */
    @ConfigurationParameter
    private int numOfAnalogOutputForSpeedVoltage;

    @ConfigurationParameter
    private int numOfAnalogOutputForCurrentLimit;

    public CanOpenLatchActuatorModule(CanOpenDAC dac, double currentLimitInVolt, double speedVoltageInVolt, int speedVoltageMinValue, int speedVoltageMaxValue, int numOfAnalogOutputForSpeedVoltage, int numOfAnalogOutputForCurrentLimit) {
        super(currentLimitInVolt, speedVoltageInVolt, speedVoltageMinValue, speedVoltageMaxValue);
        this.dac = dac;
        this.numOfAnalogOutputForSpeedVoltage = numOfAnalogOutputForSpeedVoltage;
        this.numOfAnalogOutputForCurrentLimit = numOfAnalogOutputForCurrentLimit;
    }

    public void setNumOfAnalogOutputForSpeedVoltage(int numOfAnalogOutputForSpeedVoltage) {
        this.numOfAnalogOutputForSpeedVoltage = numOfAnalogOutputForSpeedVoltage;
    }

    public void setNumOfAnalogOutputForCurrentLimit(int numOfAnalogOutputForCurrentLimit) {
        this.numOfAnalogOutputForCurrentLimit = numOfAnalogOutputForCurrentLimit;
    }

    /**
     * Each volt value is multiplied by 3210.27287, and the int cast truncates toward zero: a
     * setting of 2.0 V gives 6420.54574, which is written as 6420. The current limit is written
     * before the speed voltage.
     */
    @Override
    public String open() {
        
        // Set current limit of the motor
        int currentLimitInDecimal = (int) (currentLimitInVolt * 3210.27287);
        dac.writeAnalogOutput(numOfAnalogOutputForCurrentLimit, currentLimitInDecimal);
        
        // Set voltage presented to the motor
        int speedVoltageInDecimal = (int) (speedVoltageInVolt * 3210.27287);
        dac.writeAnalogOutput(numOfAnalogOutputForSpeedVoltage, speedVoltageInDecimal);
        
        
        return name + " is OPEN";
    }

    @Override
    public String close() {
        
        // Set current limit of the motor
        int currentLimitInDecimal = (int) (getCurrentLimitInVolt() * 3210.27287);
        dac.writeAnalogOutput(numOfAnalogOutputForCurrentLimit, currentLimitInDecimal);

        // Set voltage presented to the motor, negated to close
        int speedVoltageInDecimal = (int) (getSpeedVoltageInVolt() * 3210.27287);
        dac.writeAnalogOutput(numOfAnalogOutputForSpeedVoltage, -speedVoltageInDecimal);
        
        return name + " is CLOSED";
    }

    @Override
    public String powerOff() {
        // Both channels go to 0 whatever the last open or close wrote, so this can be called from
        // any state.
        dac.writeAnalogOutput(numOfAnalogOutputForCurrentLimit, 0);
        dac.writeAnalogOutput(numOfAnalogOutputForSpeedVoltage, 0);
        return name + " is POWER OFF";
    }
}
