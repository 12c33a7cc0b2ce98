package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.command.annotations.Command;

/**
 * A module of four RTD temperature inputs, read by SDO (0x6401, in tenths of °C).
 */
public class CanOpenSeneca4RTD extends CanOpenDevice implements MonitorDeviceInterface {

    @Override
    public void initialize() {
        updateDeviceInfo();
        initialized = booted;
        publishData();
    }

    @Override
    public void postStart() {
        initialize();
    }

    /** The temperature of a channel (from 1), in °C. */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the temperature of a channel, in degrees.")
    public double readChannel(int channel) {
        return (short) readSDO(0x6401, channel) / 10.;
    }
}
