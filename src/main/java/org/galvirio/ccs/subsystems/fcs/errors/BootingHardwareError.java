package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * The boot lines of a CANopen client of the TCP proxy could not be read or name an unknown node.
 */
public class BootingHardwareError extends Exception {

    private static final long serialVersionUID = 1L;

    public BootingHardwareError(String clientName) {
        super("Error in booting the hardware of " + clientName);
    }

    public BootingHardwareError(String clientName, int nodeID) {
        super("Error in booting the hardware of " + clientName + ": node " + nodeID);
    }
}
