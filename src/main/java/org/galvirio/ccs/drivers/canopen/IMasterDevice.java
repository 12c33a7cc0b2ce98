package org.galvirio.ccs.drivers.canopen;

/**
 * --The NMT protocol --Get the network state ot a node We request a given node
 * on the Canbus using itts Id --Change the network state of a node We request a
 * given node to launch the network state transition --Monitor a Network (Ping
 * devices)
 */
public interface IMasterDevice {

    /**
     * Request the current state of a node on the CanBus
     *
     * @param id the node identifier
     * @return current NMTState
     */
    NMTState requestNodeState(int id);

    /**
     * Change the state of a node on the CanBus
     *
     * @param id the node identifier
     * @param state the requested state
     */
    void changeNMTState(int id, NMTState state);

    /**
     * Ping the devices to check the return message
     */
    void monitorNetwork();

}
