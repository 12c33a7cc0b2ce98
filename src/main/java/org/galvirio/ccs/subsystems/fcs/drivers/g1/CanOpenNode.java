package org.galvirio.ccs.subsystems.fcs.drivers.g1;

/**
 * A CANopen node as it booted on the TCP proxy: its id and the identity it sent.
 */
public class CanOpenNode {

    private final int nodeID;
    private int type;
    private int vendor;
    private int productCode;
    private int revision;

    public CanOpenNode(int nodeID) {
        this.nodeID = nodeID;
    }

    public int getNodeID() {
        return nodeID;
    }

    public void setNodeInfo(int type, int vendor, int productCode, int revision) {
        this.type = type;
        this.vendor = vendor;
        this.productCode = productCode;
        this.revision = revision;
    }

    @Override
    public String toString() {
        return "node " + nodeID + ": type " + type + ", vendor " + vendor + ", product " + productCode + ", revision " + revision;
    }
}
