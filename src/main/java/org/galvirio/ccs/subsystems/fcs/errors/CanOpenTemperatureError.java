/*
 * Signals temperature faults on CANOpen devices, passing any message, node ID and error code
 * through to CanOpenError unchanged.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * Temperature errors related to CANOpen devices
 */
public class CanOpenTemperatureError extends CanOpenError
{

    public CanOpenTemperatureError()
    {
    }
    public CanOpenTemperatureError(String msg)
    {
        super(msg);
    }

    public CanOpenTemperatureError(String msg, String nodeID, String errCode)
    {
        super(msg, nodeID, errCode);
    }
}
