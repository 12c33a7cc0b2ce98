package org.galvirio.ccs.subsystems.fcs.drivers;

/**
 * A CANopen node as it booted on the TCP proxy: its id and the identity it sent, as the bench
 * sent them (text).
 */
public class CanOpenNode {

    private final String nodeID;
    private String type;
    private String vendor;
    private String productCode;
    private String revision;
    private String serialNB;

    public CanOpenNode(String nodeID) {
        this.nodeID = nodeID;
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeInfo(String type, String vendor, String productCode, String revision, String serialNB) {
        this.type = type;
        this.vendor = vendor;
        this.productCode = productCode;
        this.revision = revision;
        this.serialNB = serialNB;
    }

    @Override
    public String toString() {
        return "node " + nodeID + ": type " + type + ", vendor " + vendor + ", product " + productCode + ", revision " + revision
                + ", serial " + serialNB;
    }
}
