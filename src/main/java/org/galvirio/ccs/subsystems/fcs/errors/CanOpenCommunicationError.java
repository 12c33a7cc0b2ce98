/*
 * Signals communication failures with CANOpen devices; each constructor only forwards an optional
 * message, node ID and error code to CanOpenError.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * Communication errors related to CANOpen devices
 */
public class CanOpenCommunicationError extends CanOpenError
{

    public CanOpenCommunicationError()
    {
    }
    
    public CanOpenCommunicationError(String msg)
    {
        super(msg);
    }

    public CanOpenCommunicationError(String msg, String nodeID, String errCode)
    {
        super(msg, nodeID, errCode);
    }
}
