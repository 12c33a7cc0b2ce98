// Stand-in for the test stand's Keithley picoammeter and its voltage source (no instrument here):
// the voltage and range set are kept, and the current read is that voltage over a fixed load.
package org.galvirio.ccs.subsystem.teststand;

import org.galvirio.ccs.command.annotations.Command;

/**
 * The picoammeter: it reads the current its source's voltage drives through a 1 Gohm load,
 * clipped at the full scale of its range.
 */
public class SimKeithley {

    private static final double LOAD_OHMS = 1e9;
    private volatile double voltage;
    private volatile double range = 2e-8;

    @Command(type = Command.CommandType.ACTION, description = "Sets the source's voltage (V)")
    public void setVoltage(double voltage) {
        this.voltage = voltage;
    }

    @Command(type = Command.CommandType.QUERY, description = "The source's voltage (V)")
    public double getVoltage() {
        return voltage;
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets the full scale of the current range (A)")
    public void setRange(double range) {
        if (range <= 0) {
            throw new IllegalArgumentException("The range must be positive: " + range);
        }
        this.range = range;
    }

    @Command(type = Command.CommandType.QUERY, description = "Reads the current (A)")
    public double readCurrent() {
        return Math.max(-range, Math.min(range, voltage / LOAD_OHMS));
    }
}
