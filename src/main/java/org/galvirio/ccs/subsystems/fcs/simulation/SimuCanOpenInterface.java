package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.Map;
import java.util.TreeMap;

import org.galvirio.ccs.drivers.canopenjni.CanOpenInterface;
import org.galvirio.ccs.drivers.canopenjni.PDOData;

/**
 * A simulated CAN interface: every node answers (a node with no first values has an empty
 * dictionary), and the simulators give the PDO words that the nodes send.
 */
public class SimuCanOpenInterface extends CanOpenInterface {

    private final Map<Integer, Long> simulatedPDOs = new TreeMap<>();

    @Override
    protected synchronized Map<Integer, Long> node(int nodeID) {
        addNode(nodeID);
        return super.node(nodeID);
    }

    /** The word that the PDO of this COB-ID carries from now on. */
    public synchronized void simulatePDOData(int cobid, long value) {
        simulatedPDOs.put(cobid, value);
    }

    @Override
    public synchronized PDOData sync() {
        PDOData data = super.sync();
        data.getPDOs().putAll(simulatedPDOs);
        return data;
    }
}
