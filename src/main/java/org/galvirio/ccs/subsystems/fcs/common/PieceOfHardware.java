package org.galvirio.ccs.subsystems.fcs.common;

/**
 * A device of the filter changer on the CAN bus, known by its node ID and serial number.
 */
public interface PieceOfHardware {

    String getName();

    int getNodeID();

    String getSerialNB();

    /** Whether the device answered on the bus. */
    boolean isBooted();

    /** Whether the device has been initialized since it booted. */
    boolean isInitialized();

    /** Checks that the device answers and initializes it. */
    void initializeAndCheckHardware();

    /** Asks the bus again whether the device answers. */
    void updateDeviceInfo();

    /** Raises an alarm when the device does not answer. */
    void raiseAlarmIfMissing();

    /** Raises a warning when the device does not answer. */
    void raiseWarningIfMissing();

    void publishData();
}
