package org.galvirio.ccs.subsystems.fcs.common;

/**
 * A gateway to a safety PLC: it reads the bytes of the PLC's data, updates the sensors plugged on
 * them and publishes their values, and names the unit it belongs to by its serial number.
 */
public interface PlutoGatewayInterface extends PieceOfHardware {

    /** Reads the bytes of the PLC's data, by byte number. */
    int[] readNewValues();

    /** Reads the PLC's data and updates the sensors plugged on the gateway. */
    void updateValues();

    /** The identifier of the unit the gateway is plugged on. */
    String getSubsystemIdentifier();

    void publishSubsystemIdentifier(String identifier);

    void publishSubsystemIdentifier();

    void registerSubsystemIdentifier(String destinationPath);
}
