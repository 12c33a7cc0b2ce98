package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.subsystems.fcs.CarouselClampSensor;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystems.fcs.common.Sensor;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A sensor read on an input of a CAN-CBX-AI814 module (14 bits), given as the module itself or
 * by its name in the agent's tree; it may be a sensor of a carousel clamp.
 */
public class CanOpenSensor14bits extends CarouselClampSensor implements Sensor, HasLifecycle {

    protected static final Logger fcslog = Logger.getLogger("org.galvirio.ccs.subsystems.fcs.drivers");

    @LookupName
    protected String name;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subsystem;

    protected CanCBXAI814 adc;
    protected String adcName;
    protected int numOfAnalogInput;
    protected volatile int value;

    public CanOpenSensor14bits(CanCBXAI814 adc, int numOfAnalogInput) {
        this.adc = adc;
        this.numOfAnalogInput = numOfAnalogInput;
    }

    public CanOpenSensor14bits(String name, int tickMillis, String adcName, int numOfAnalogInput) {
        this.name = name;
        this.adcName = adcName;
        this.numOfAnalogInput = numOfAnalogInput;
    }

    /** Finds the module by its name when it was given so. */
    @Override
    public void init() {
        if (adc == null && adcName != null) {
            adc = (CanCBXAI814) subsystem.getComponentLookup().getComponentByName(adcName);
        }
    }

    public String getName() {
        return name;
    }

    public CanCBXAI814 getAdc() {
        return adc;
    }

    public int getNumOfAnalogInput() {
        return numOfAnalogInput;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "The value of the sensor as last updated.")
    public int getValue() {
        return value;
    }

    @Override
    public int readNewValue() {
        return adc.readAnalogInput(numOfAnalogInput);
    }

    @Override
    public void updateValue() {
        value = readNewValue();
    }

    /** Takes a value read elsewhere. */
    @Override
    public void updateValue(int newValue) {
        value = newValue;
    }

    public String printValue() {
        return name + "=" + value;
    }
}
