/*
 * Drives a latch through two analog outputs of a CANopen DAC: one channel sets the current limit
 * and the other the speed voltage. Both values are scaled from volts by the same factor and
 * truncated to int. Opening writes the speed value as positive and closing writes it negated,
 * while the current limit is the same for both directions. Powering off writes zero to both
 * channels.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenDAC;

/**
 * Latch actuator driven through the analog outputs of a CANopen DAC module.
 */
public class CanOpenLatchActuator extends LatchActuator {

    private CanOpenDAC dac;
    
    @ConfigurationParameter
    private int  numOfAnalogOutputForSpeedVoltage;
    @ConfigurationParameter
    private int numOfAnalogOutputForCurrentLimit;
    
    /**
     * The volt settings and speed bounds go to LatchActuator; this class keeps only the DAC and
     * the two output channel numbers.
     */
    public CanOpenLatchActuator(CanOpenDAC dac, double currentLimitInVolt, double speedVoltageInVolt, int speedVoltageMinValue, int speedVoltageMaxValue, int numOfAnalogOutputForSpeedVoltage, int numOfAnalogOutputForCurrentLimit) {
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
    
    
    

    @Override
    public String open() {
        // volts are converted to DAC units
        int currentLimitInDecimal = (int) (currentLimitInVolt * 3210.27287);
        dac.writeAnalogOutput(numOfAnalogOutputForCurrentLimit, currentLimitInDecimal);
        // For example, a speed voltage of 2.5 V gives 2.5 × 3210.27287 = 8025.68, which the int
        // cast truncates to 8025.
        int speedVoltageInDecimal = (int) (speedVoltageInVolt * 3210.27287);
        dac.writeAnalogOutput(numOfAnalogOutputForSpeedVoltage, speedVoltageInDecimal);
        return name+" is OPEN";
    }

    @Override
    public String close() {
        int currentLimitInDecimal = (int) (getCurrentLimitInVolt() * 3210.27287);
        dac.writeAnalogOutput(numOfAnalogOutputForCurrentLimit, currentLimitInDecimal);
        int speedVoltageInDecimal = (int) (getSpeedVoltageInVolt() * 3210.27287);
        // Closing sends the speed value negated, for example -8025 instead of 8025; the current
        // limit is written exactly as in open.
        dac.writeAnalogOutput(numOfAnalogOutputForSpeedVoltage, -speedVoltageInDecimal);
        return name+" is CLOSED";
    }

    @Override
    public String powerOff() {
        // Both channels are set to zero, clearing the current limit as well as the speed.
        dac.writeAnalogOutput(numOfAnalogOutputForCurrentLimit, 0);
        dac.writeAnalogOutput(numOfAnalogOutputForSpeedVoltage, 0);
        return name+" is POWER OFF";
    }

     
}
