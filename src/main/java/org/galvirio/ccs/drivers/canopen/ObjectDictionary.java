package org.galvirio.ccs.drivers.canopen;

/**
 * The OD(Object Dictionary) describes all the parameters of the device. The
 * entries have a 16 bit index(from 0x1000 to 0x9FFF) An ODE(Object Dictionary
 * Entry) may be an array or be him/self an index may ---getObject stores object
 * in cache --updateObject updates the value of a node on the canbus
 *
 */
public interface ObjectDictionary {

    /**
     * Return an object identified by it's index. Stores it in cache
     *
     * @param nodeId
     * @param index
     * @return the object found at the given index
     */
    Object getObject(int nodeId, int index);

    /**
     * Update the parameters of a device
     *
     * @param nodeId identifier of the node
     * @param index index of the parameter to update
     */
    void updateObject(int nodeId, int index);

}
