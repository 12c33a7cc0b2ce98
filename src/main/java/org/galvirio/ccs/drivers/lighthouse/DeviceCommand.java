package org.galvirio.ccs.drivers.lighthouse;

/**
 * Commands available for writing to a device's Device Command register.
 */
public enum DeviceCommand {
    /**
     * Each number is written to holding register 1 by ASCIIModbus.writeDeviceCommand.
     */
    CLEAR_DATA_BUFFER(3),
    INSTRUMENT_START(11),
    INSTRUMENT_STOP(12),
	SET_CLOCK(13);

	private final int commandNum;

	DeviceCommand(int commandNum) {
		this.commandNum = commandNum;
	}

	/**
	 *
	 * @return the value written to the device command register for this command
	 */
	public int getCommandNum() {
		return commandNum;
	}

}
