package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupName;

/**
 * An analog sensor of a carousel clamp (lock or filter presence), read by the carousel's IO
 * module.
 */
public class CarouselClampSensor {

    @LookupName
    protected String name;

    private volatile int value;

    public String getName() {
        return name;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "The value of the sensor as last read.")
    public int getValue() {
        return value;
    }

    public void updateValue(int newValue) {
        value = newValue;
    }
}
