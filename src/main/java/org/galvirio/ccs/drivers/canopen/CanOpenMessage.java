package org.galvirio.ccs.drivers.canopen;

/**
 * A CANopen frame: communication object (function code), node id, remote-request flag and up
 * to eight data bytes.
 */
public class CanOpenMessage {

    protected final int cob;
    protected final int nodeId;
    protected final boolean rtr;
    protected final short length;
    protected final byte[] data;

    public CanOpenMessage(int cob, int nodeId, boolean rtr, short length, byte[] data) {
        this.cob = cob;
        this.nodeId = nodeId;
        this.rtr = rtr;
        this.length = length;
        this.data = data;
    }
}
