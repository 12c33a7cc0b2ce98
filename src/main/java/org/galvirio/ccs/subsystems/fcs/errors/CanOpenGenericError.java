/*
 * Generic CANOpen error whose constructors pass an optional message, node ID and error code
 * straight to CanOpenError.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * Generic errors related to CANOpen devices
 */
public class CanOpenGenericError extends CanOpenError
{

    public CanOpenGenericError()
    {
    }
    
    public CanOpenGenericError(String msg)
    {
        super(msg);
    }

    public CanOpenGenericError(String msg, String nodeID, String errCode)
    {
        super(msg, nodeID, errCode);
    }
}
