package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.subsystems.fcs.common.Actuator;

/**
 * A simulated two-state actuator: it keeps whether it is on, which its simulated sensors read
 * (see {@link SimuSensor}); the value it sends, and reads back, is 1 when on, else 0.
 */
public class SimuActuator implements Actuator {

    @LookupName
    private String name;

    private volatile boolean on;

    @Override
    public String on() {
        on = true;
        return name + " on";
    }

    @Override
    public String off() {
        on = false;
        return name + " off";
    }

    @Override
    public boolean isOn() {
        return on;
    }

    @Override
    public boolean isOff() {
        return !on;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getReadValue() {
        return getSentValue();
    }

    @Override
    public int getSentValue() {
        return on ? 1 : 0;
    }

    @Override
    public int getSentCurrentMinValue() {
        return 0;
    }

    @Override
    public int getSentCurrentMaxValue() {
        return 0;
    }
}
