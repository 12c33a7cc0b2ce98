package org.galvirio.ccs.subsystems.fcs.testbench;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupName;

/**
 * Stand-in for a LED of the test bench, driven on the CAN bus, which can't be had here: it keeps
 * whether it is on.
 */
public class CanOpenLED {

    @LookupName
    private String name;

    private volatile boolean on;

    public String turnON() {
        on = true;
        return name + " is ON";
    }

    public String turnOFF() {
        on = false;
        return name + " is OFF";
    }

    @Command(type = Command.CommandType.QUERY, description = "Whether the LED is on")
    public boolean isOn() {
        return on;
    }
}
