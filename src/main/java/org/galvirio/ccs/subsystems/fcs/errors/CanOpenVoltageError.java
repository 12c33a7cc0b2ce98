/*
 * Signals voltage faults on CANOpen devices; the constructors forward an optional message, node ID
 * and error code to CanOpenError.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * Voltage errors related to CANOpen devices
 */
public class CanOpenVoltageError extends CanOpenError
{
    public CanOpenVoltageError()
    {
    }

    public CanOpenVoltageError(String msg)
    {
        super(msg);
    }

    public CanOpenVoltageError(String msg, String nodeID, String errCode)
    {
        super(msg, nodeID, errCode);
    }
}
