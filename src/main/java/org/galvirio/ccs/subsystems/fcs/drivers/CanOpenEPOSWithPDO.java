/*
 * Turns the two PDO words a controller node sends into its fields and publishes them. init derives
 * both COB-IDs from the node id, so it must run before doInitializePDOs asks the proxy to receive
 * them and before updateFromPDO looks them up in the data of a SYNC. The status word from the
 * first word also drives updateEposState.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.drivers.canopenjni.PDOData;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * An EPOS controller that sends its state in two PDOs: the first holds the status word (bits
 * 0-15), the average current (16-31) and the position (32-63); the second the current (0-15),
 * the following error (16-31) and the average velocity (32-63).
 */
public abstract class CanOpenEPOSWithPDO extends CanOpenEPOS {

    protected int cobid1;
    protected int cobid2;

    public static int extractStatusWord(long pdo1) {
        return (int) (pdo1 & 0xFFFF);
    }

    public static int extractAverageCurrent(long pdo1) {
        // The short cast keeps bits 16-31 as a signed value, so bits 0xFFFF give -1, not 65535.
        return (short) (pdo1 >>> 16);
    }

    public static int extractPosition(long pdo1) {
        return (int) (pdo1 >>> 32);
    }

    public static int extractCurrent(long pdo2) {
        return (short) pdo2;
    }

    public static int extractFollowingError(long pdo2) {
        return (short) (pdo2 >>> 16);
    }

    public static long extractAverageVelocity(long pdo2) {
        return (int) (pdo2 >>> 32);
    }

    @Override
    public void init() {
        super.init();
        // These are CANopen's default COB-IDs for a node's first and second transmit PDOs; node 5
        // gives 0x185 and 0x285.
        cobid1 = nodeID + 0x180;
        cobid2 = nodeID + 0x280;
    }

    @Override
    public void doInitializePDOs() throws DriverException {
        tcpProxy.addReceivedPDO(cobid1);
        tcpProxy.addReceivedPDO(cobid2);
    }

    @Override
    public void updateFromPDO(PDOData pdo) {
        // Data is published only when at least one of the two words arrived, and a missing word
        // leaves its fields unchanged.
        boolean updated = false;
        Long pdo1 = pdo.getPDOs().get(cobid1);
        if (pdo1 != null) {
            statusWord = extractStatusWord(pdo1);
            averageCurrent = extractAverageCurrent(pdo1);
            position = extractPosition(pdo1);
            updateEposState(statusWord);
            updated = true;
        }
        Long pdo2 = pdo.getPDOs().get(cobid2);
        if (pdo2 != null) {
            current = extractCurrent(pdo2);
            followingError = extractFollowingError(pdo2);
            velocity = (int) extractAverageVelocity(pdo2);
            updated = true;
        }
        if (updated) {
            publishData();
        }
    }
}
