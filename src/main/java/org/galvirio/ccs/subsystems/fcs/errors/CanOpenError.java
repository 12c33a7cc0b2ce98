/*
 * Exception for an error reported by a CANopen node. It optionally carries the node id and error
 * code as strings; toString adds each one only when it is set.
 */
package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * An error that a CANopen node reports, with the node and the error code when they are known.
 */
public class CanOpenError extends Exception {

    private static final long serialVersionUID = 1L;

    private String nodeID;
    private String errorCode;

    public CanOpenError() {
    }

    public CanOpenError(String msg) {
        super(msg);
    }

    public CanOpenError(String msg, String nodeID, String errCode) {
        super(msg);
        this.nodeID = nodeID;
        this.errorCode = errCode;
    }

    public String getNodeID() {
        return nodeID;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // With both set, the text reads like "…: msg /nodeID=2a /error code=…". With neither set,
        // it is the plain exception text.
        if (nodeID != null) {
            sb.append(" /nodeID=").append(nodeID);
        }
        if (errorCode != null) {
            sb.append(" /error code=").append(errorCode);
        }
        return sb.toString();
    }
}
