/*
 * Signals errors reported by a CANOpen device, forwarding an optional message, node ID and error
 * code unchanged to CanOpenError.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * Errors coming from a CANOpen device
 */
public class CanOpenDeviceError extends CanOpenError
{

    public CanOpenDeviceError()
    {
    }
    public CanOpenDeviceError(String msg)
    {
        super(msg);
    }

    public CanOpenDeviceError(String msg, String nodeID, String errCode)
    {
        super(msg, nodeID, errCode);
    }
}
