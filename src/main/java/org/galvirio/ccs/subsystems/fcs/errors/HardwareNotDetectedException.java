package org.galvirio.ccs.subsystems.fcs.errors;

/**
 * A device of the description that is not found on the bus.
 */
public class HardwareNotDetectedException extends FcsHardwareException {

    private static final long serialVersionUID = 1L;

    private final String deviceName;
    private final int nodeID;
    private final String serialNB;

    public HardwareNotDetectedException(String message, String deviceName, int nodeID, String serialNB) {
        super(message + ": " + deviceName + " nodeID=" + nodeID + " serialNB=" + serialNB);
        this.deviceName = deviceName;
        this.nodeID = nodeID;
        this.serialNB = serialNB;
    }

    /** The node id in hexadecimal, as the mid generation's devices give it. */
    public HardwareNotDetectedException(String message, String deviceName, String nodeID, String serialNB) {
        this(message, deviceName, Integer.parseInt(nodeID, 16), serialNB);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getNodeID() {
        return nodeID;
    }

    public String getSerialNB() {
        return serialNB;
    }
}
