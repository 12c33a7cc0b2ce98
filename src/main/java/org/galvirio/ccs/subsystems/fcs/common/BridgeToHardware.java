package org.galvirio.ccs.subsystems.fcs.common;

import java.util.List;

import org.galvirio.ccs.drivers.canopenjni.PDOData;

/**
 * Connects, boots, polls and publishes the CAN bus hardware. Its PDO data holds the digital inputs
 * and outputs.
 */
public interface BridgeToHardware {

    void bootProcess();

    /**
     * de-initializes the hardware.
     */
    void deInitializeHardware();

    /**
     * return true if connected
     */
    boolean isCanbusConnected();

    /**
     * connects all the drivers.
     */
    void connectHardware();

    void disconnectHardware();

    String printHardwareList();

    List<String> listHardwareNames();

    /**
     * return the list of names for analogic sensors
     */
    List<String> listAcSensorsNames();

    /**
     * return the list of names for low speed sensors
     */
    List<String> listLoSensorsNames();

    String printHardwareState();

    void publishData();

    boolean isReady();

    /**
     * check for status of all connected devices
     */
    boolean allDevicesBooted();

    /**
     * get the PDOData information.
     */
    PDOData getPDOData();

    /**
     * update PDOData representing digital inputs/outputs.
     */
    void updatePDOData();

    void doShutdown();

    /**
     * Covers the controllers, as distinct from allDevicesBooted, which reports on all connected
     * devices.
     */
    void checkControllers();

    /**
     * Reset the CanBus communication of a controller.
     *
     * @param nodeID the node ID of the controller to reset.
     */
    void resetCommunication(int nodeID);
}
