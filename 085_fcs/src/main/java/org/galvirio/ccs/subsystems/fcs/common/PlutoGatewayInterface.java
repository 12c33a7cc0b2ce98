package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.command.annotations.Command;

/**
 * A gateway to a safety PLC: it reads the bytes of the PLC's data, updates the sensors plugged on
 * them and publishes their values, and names the unit it belongs to by its serial number.
 */
public interface PlutoGatewayInterface extends PieceOfHardware {

    /** Reads the bytes of the PLC's data, by byte number. */
    int[] readNewValues();

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Read the gateway's data and update the sensors plugged on it.")
    void updateValues();

    /** The identifier of the unit the gateway is plugged on. */
    String getSubsystemIdentifier();

    void publishSubsystemIdentifier(String identifier);

    void publishSubsystemIdentifier();

    void registerSubsystemIdentifier(String destinationPath);
}
