package org.galvirio.ccs.subsystems.fcs.drivers;

import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.canopenjni.PDOData;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * <code>CanOpenEPOSCarouselClamp</code> extends <code>CanOpenEPOS</code> This is
 * the EPOS controller for the carousel clamps in FCS
 * 
 */
public class CanOpenEPOSCarouselClamp extends CanOpenEPOS {

    private static final Logger FCSLOG = Logger.getLogger(CanOpenEPOSCarouselClamp.class.getName());

    /**
     * Recomputed in init(), since this initializer runs with nodeID as it is at construction.
     */
    protected int cobid1 = this.nodeID + 0x180;
    private long pdo1 = 0l;

    @Override
    public void init() {
        super.init();
        // COB-ID of transmit PDO1, the only PDO registered for this node.
        cobid1 = this.nodeID + 0x180;
    }

    @Override
    public void doInitializePDOs() throws DriverException {
        // the automatic message a part of the PDO mode
        tcpProxy.addReceivedPDO(cobid1);
    }
    
    /**
     * Update the state of the controller and its properties from a PDOData
     * received from the corresponding Canopen device.
     *
     * @param pdo the PDO data received by the tcpProxy corresponding to the registered IDs
     */
    @Override
    public void updateFromPDO(PDOData pdo) {
        FCSLOG.finer(() -> name + " updatingFromPDO = " + pdo);
        boolean updated = false;
        if (pdo.getPDOs().containsKey(cobid1)) {
            pdo1 = pdo.getPDOs().get(cobid1);
            updated = true;
            FCSLOG.finer(() -> name + " updatingFromPDO1 = " + pdo1 + " binary:" + Long.toBinaryString(pdo1));
        
            // The status word is set before updateEposState, which derives the state from it.
            this.statusWord = CanOpenEPOSWithPDO.extractStatusWord(pdo1);
            updateEposState(statusWord);
            this.averageCurrent = CanOpenEPOSWithPDO.extractAverageCurrent(pdo1);
            this.velocity = (int)CanOpenEPOSWithPDO.extractAverageVelocity(pdo1);
        }
        
        // Nothing is published when the PDOData holds no entry for cobid1.
        if (updated) {
            publishData();
        }
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "print values updated by PDOs to debug and test")
    public String printValuesUpdatedByPDOs() {
        StringBuilder sb = new StringBuilder("Values of the carousel clamp controller (one unique PDO)");
        sb.append("=> pdo1 value = " + pdo1);
        sb.append(" / 0x" + Long.toHexString(pdo1));
        sb.append("\n status word = 0b" + Long.toBinaryString(statusWord));
        sb.append(" / 0x" + Long.toHexString(statusWord));
        sb.append("\n average current = " + averageCurrent);
        sb.append(" / 0x" + Long.toHexString(averageCurrent));
        sb.append("\n average velocity = " + velocity);
        sb.append(" / 0x" + Long.toHexString(velocity));
        
        return sb.toString();
    }
}
