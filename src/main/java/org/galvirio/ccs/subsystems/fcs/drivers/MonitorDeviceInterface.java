package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.subsystems.fcs.common.PieceOfHardware;

/**
 * The interface that a driver for a monitor device must implement.
 */
public interface MonitorDeviceInterface extends PieceOfHardware {

    /**
     * Initialise the device.
     */
    void initialize();

    /**
     * Read a channel.
     *
     * @param channel the channel to read
     * @return the value read
     */
    public double readChannel(int channel);
}
