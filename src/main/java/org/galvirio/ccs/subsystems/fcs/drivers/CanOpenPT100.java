package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.command.annotations.Command;

/**
 * A module of four PT100 temperature inputs, read by SDO (0x6130, in thousandths of °C).
 */
public class CanOpenPT100 extends CanOpenDevice {

    protected final double[] temperatures = new double[4];

    @Override
    public void postStart() {
        updateDeviceInfo();
        if (booted) {
            updateTemperatures();
            initialized = true;
        }
        publishData();
    }

    /** Reads the four temperatures. */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the temperatures.")
    public void updateTemperatures() {
        for (int i = 0; i < temperatures.length; i++) {
            temperatures[i] = readTemperature(i + 1) / 1000.;
        }
    }

    /** The temperature of an input (from 1), in thousandths of °C. */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read a temperature, in thousandths of degrees.")
    public long readTemperature(int subindex) {
        return (int) readSDO(0x6130, subindex);
    }

    public double[] getTemperatures() {
        return temperatures.clone();
    }
}
