package org.galvirio.ccs.subsystem.pathfinder;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20AnalogControl;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20Device;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;

/**
 * The PathFinder's MAQ20 system: the two trim heaters' SCR controls and the water valve, on
 * channels 0, 1 and 2 of the 4-20 mA outputs of its analog output control. A heater at power
 * fraction f gets 4 + 16 f mA; the water valve is open at 20 mA, shut at 4 mA.
 */
public class Maq20DevicePF extends Maq20Device implements PathfinderPowerDevice {

    private static final int[] HEATER_CHANS = {0, 1};
    private static final int WATER_VALVE_CHAN = 2;
    private static final double MIN_LEVEL = 4.0, MAX_LEVEL = 20.0;

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Maq20AnalogControl outputs;

    private int heaterChan(int id) throws VacuumException {
        if (id < 0 || id >= HEATER_CHANS.length) {
            throw new VacuumException("Invalid heater id: " + id);
        }
        return HEATER_CHANS[id];
    }

    private void write(int chan, double level) throws VacuumException {
        try {
            outputs.writeValue(chan, level);
        } catch (DriverException e) {
            throw new VacuumException(e);
        }
    }

    private double read(int chan) throws VacuumException {
        try {
            return outputs.readValue(chan);
        } catch (DriverException e) {
            throw new VacuumException(e);
        }
    }

    /** Sets a heater's control current (mA), clipped to 4-20 mA; returns the current set. */
    public double setHeaterLevel(int id, double level) throws VacuumException {
        double mA = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
        write(heaterChan(id), mA);
        return mA;
    }

    public double getHeaterLevel(int id) throws VacuumException {
        return read(heaterChan(id));
    }

    @Override
    public void setHeaterPower(int id, double fraction) throws VacuumException {
        setHeaterLevel(id, MIN_LEVEL + (MAX_LEVEL - MIN_LEVEL) * fraction);
    }

    @Override
    public double getHeaterPower(int id) throws VacuumException {
        return (getHeaterLevel(id) - MIN_LEVEL) / (MAX_LEVEL - MIN_LEVEL);
    }

    public void setWaterValveOpen(boolean open) throws VacuumException {
        write(WATER_VALVE_CHAN, open ? MAX_LEVEL : MIN_LEVEL);
    }

    public double getWaterValveControlCurrent() throws VacuumException {
        return read(WATER_VALVE_CHAN);
    }
}
