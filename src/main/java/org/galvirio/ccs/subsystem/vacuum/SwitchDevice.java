package org.galvirio.ccs.subsystem.vacuum;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Defines common requirements for the various vacuum switch control devices.
 */
public interface SwitchDevice {

    /**
     * Get the ID of the switch hardware.
     *
     * @return the switch device ID
     */
    public int getSwitchDevice();

    /**
     * A generic implementation of setting a switch. The actual implementation
     * in subclasses will vary widely depending on how a switch is actually
     * controlled.
     *
     * @param sw the physical relay or DIO channel of the switch
     * @param on true turns the relay pin on. This does not mean that the
     * switch is open or closed.
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setSwitch(int sw, boolean on) throws DriverException;

    /**
     * This is the device specific bool setting for "on".
     *
     * @param sw the physical inlet/DIO channel
     * @return a Boolean, because this could return null if there's an error and
     * then it's up to the requesting subsystem to determine the necessary
     * action.
     */
    public Boolean isSwitchOn(int sw);

}
