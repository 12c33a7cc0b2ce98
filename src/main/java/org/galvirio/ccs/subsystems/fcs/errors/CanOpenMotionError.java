/*
 * Signals CANOpen motion faults; each constructor hands its message, node ID and error code, when
 * given, to CanOpenError.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * Motion errors related to CANOpen devices
 */
public class CanOpenMotionError extends CanOpenError
{
    
    public CanOpenMotionError()
    {
    }
    public CanOpenMotionError(String msg)
    {
        super(msg);
    }

    public CanOpenMotionError(String msg, String nodeID, String errCode)
    {
        super(msg, nodeID, errCode);
    }

}
