/*
 * Simulated inclinometer whose voltage and inclination can be forced by command. Once either is
 * forced, readings passed to updateValue are ignored until resetSimulation clears the lock.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.Inclinometer;

public class SimuInclinometer extends Inclinometer {

    private static final Logger FCSLOG = Logger.getLogger(SimuInclinometer.class.getName());
    /**
     * volatile, so a lock set or cleared by a command is seen by any other thread that calls
     * updateValue.
     */
    private volatile boolean simulationLocked = false;

    @Override
    public void updateValue(int newValue) {
        if (simulationLocked) {
            FCSLOG.fine(() -> name + " updateValue skipped (simulation locked)");
            return;
        }
        super.updateValue(newValue);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Sets voltage for simulation (units of 0.1 Volts) and updates inclinaison")
    public void setVoltage(double newVoltage) {
        FCSLOG.info(() -> name + " setVoltage called with: " + newVoltage);
        simulationLocked = true;
        this.voltage = newVoltage;
        // Each setter stores one value and derives the other through a conversion, keeping voltage
        // and inclinaison consistent with each other.
        this.inclinaison = super.convertVoltage2Degree(newVoltage);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Sets inclinaison for simulation (degrees)")
    public void setInclinaison(double newInclinaison) {
        FCSLOG.info(() -> name + " setInclinaison called with: " + newInclinaison);
        simulationLocked = true;
        this.inclinaison = newInclinaison;
        this.voltage = convertDegree2Voltage(newInclinaison);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Clears simulation lock, re-enabling hardware value updates")
    public void resetSimulation() {
        FCSLOG.info(() -> name + " resetSimulation: simulation lock cleared");
        simulationLocked = false;
    }

}
