package org.galvirio.ccs.drivers.canopen;

/**
 * A CCS CanOpen Device has an OD(Object Dictionary) An OD is described in an EDS
 * file (ElectronicDataSheet)
 *
 *
 */
public interface ICanOpenDevice {

    /*1. Service management methods **/
    /**
     * Defines the initial steps of the node
     */
    void init();

    /**
     * Initializes the state of the node using the informations of the EDS file
     *
     * @param edsFileName
     */
    void initFromEDS(String edsFileName);

    /**
     * Get the current state of the node
     *
     * @return the current state of the node
     */
    NMTState getNmtState();

    /**
     * Sets the state of the node
     *
     * @param state
     */
    void setNmtState(NMTState state);

    /*
     2. PDO Transmission mechanisms
     - The PDO uses Broadcast
     - It is possible to request the transmition using a remote frame
     * */
    void readFromCanBus();

    /**
     * A CAN frame carries at most eight data bytes, so larger objects have to go through segmented
     * or block SDO transfers. The heartbeat and boot-up messages below share one identifier, 0x700
     * plus the node ID. With node IDs 1 to 127, this spans 0x701 to 0x77F; node 5, for example,
     * uses 0x705. A boot-up frame is told apart from a heartbeat by its single data byte of zero.
     */
    void writeOnCanBus(CanOpenMessage canOpenMessage);

    /*
     Send an heartBeat message on the CanBus through the CanBus on which 
     it is connected.
     The ID of the message correspond to NodeId+0x700
     */
    void sendHeartBeatMessage();

    /*
     Send a boot-up message on the CanBus
     The ID of the message correspond to NodeId+0x700
     */
    void sendBootMessage();

    /**
     * Use the SDO protocol to send an SDO request to a node
     *
     * @param nodeId ID of the node on the CanBus
     * @param request SDO Request
     */
    void sendSDORequestToServerOD(int nodeId, SDORequest request);

    /**
     * Use the SDO protocol to receive an SDO message from a node
     *
     * @param nodeId ID of the server on the CanBus
     * @return Return an SDO response from the server
     */
    SDOResponse receiveSDOResponseFromServer(int nodeId);

    /**
     * Use the SDO protocol to receive an SDO Request from a node
     *
     * @param nodeId ID of the client on the CanBus
     * @return Return an SDO request from the node
     */
    SDORequest receiveSDORequestFromClient(int nodeId);

    /**
     * Use the SDO protocol to send an SDO message from a node Only a server
     * node may send an SDO response to a client node
     *
     * @param nodeId ID of the client on the CanBus
     * @param response SDO response to send to the client node
     */
    void sendSDOResponseToClient(int nodeId, SDOResponse response);

    /**
     * Build a PDO message from the OD (Object Dictionary) entries
     */
    void buildPDO();

    /**
     * Transmit PDO on the CAN Bus
     */
    void transmitPDO();

    /**
     * Read PDO from the Can Bus
     */
    void receivePDO();

    /*
     * Send a sync message on the CanBus
     */
    void sendSyncMessage();

    /**
     * A node may trigger an emergency Send an emergency message on the CanBus
     */
    void sendEmergencyMessage();

    /**
     * On receiving the emergency
     */
    void onEmergencyMessage();

    /*
     * Send a Timestamp message on the CanBus
     */
    void sendTimeStampMessage();

    /**
     * Update ODs(Object Directory)
     */
    void onTimeStampMessage();

}
