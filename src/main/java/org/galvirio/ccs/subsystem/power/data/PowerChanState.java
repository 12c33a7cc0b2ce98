/*
 * Holds one power channel's name, read voltage and current, and output state as a mutable bean
 * filled through its setters; PowerControlPanel lists these objects in its channel table.
 */
package org.galvirio.ccs.subsystem.power.data;

import java.io.Serializable;

/**
 * The state of one power channel: its read voltage and current, and its output state (1 on,
 * 0 off, -1 unknown).
 */
public class PowerChanState implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private double voltage;
    private double current;
    /**
     * Starts at -1, unknown, until setState is called; PowerControlPanel shows any value other
     * than 1 or 0 as UNKNOWN.
     */
    private int state = -1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getVoltage() {
        return voltage;
    }

    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    public double getCurrent() {
        return current;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // A name never set prints as "null".
        return name + ": " + voltage + " V, " + current + " A, state " + state;
    }
}
