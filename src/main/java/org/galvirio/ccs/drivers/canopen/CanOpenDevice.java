package org.galvirio.ccs.drivers.canopen;

/**
 * Abstract class to define the basic Node for a CanOpen Protocol We define two
 * types of nodes : slave nodes and master node Both have an interface from
 * whiche they can transmit or receive data through a CanBus They also have
 * OD(Object dictionary)
 */
public abstract class CanOpenDevice implements ICanOpenDevice {
    //This is the id of the device on the canbus

    int nodeID;
    //The canbus on which Node is connected
    CanBus canbus;
    //Object dictionary
    ObjectDictionary od;
    //current state of node
    NMTState nmtState;
    //Is this node a master
    boolean isMaster;
}
