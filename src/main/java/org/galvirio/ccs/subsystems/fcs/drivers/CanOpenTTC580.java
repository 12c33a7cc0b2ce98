package org.galvirio.ccs.subsystems.fcs.drivers;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.canopenjni.PDOData;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystems.fcs.CarouselClamp;
import org.galvirio.ccs.subsystems.fcs.utils.TTC580Utils;

/**
 * The carousel's IO module (TTC580): it sends in its first PDO the sensors of the socket at
 * standby, in its second those of another socket, with its own status (fields read by
 * {@link TTC580Utils}; bits 48-50 of each give the socket whose slave module reports). The clamps
 * of these sockets get the values of their sensors, four times the 12-bit fields.
 */
public class CanOpenTTC580 extends CanOpenDevice {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<CarouselClamp> clamps = new ArrayList<>();

    protected int cobid1;
    protected int cobid2;
    protected volatile long pdo1;
    protected volatile long pdo2;

    @Override
    public void init() {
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
        Long p1 = pdo.getPDOs().get(cobid1);
        if (p1 != null) {
            pdo1 = p1;
        }
        Long p2 = pdo.getPDOs().get(cobid2);
        if (p2 != null) {
            pdo2 = p2;
        }
        updateClampSensors();
    }

    /** Gives the clamps of the two sockets of the PDOs the values of their sensors. */
    protected void updateClampSensors() {
        int atStandby = getSocketId(pdo1);
        int other = getSocketId(pdo2);
        for (CarouselClamp clamp : clamps) {
            long pdo = clamp.getSocketId() == atStandby ? pdo1 : clamp.getSocketId() == other ? pdo2 : 0;
            if (pdo != 0) {
                clamp.updateSensors(4 * (clamp.isXminus() ? TTC580Utils.getLockXm(pdo) : TTC580Utils.getLockXp(pdo)),
                        4 * (clamp.isXminus() ? TTC580Utils.getFilterPresenceXm(pdo) : TTC580Utils.getFilterPresenceXp(pdo)));
            }
        }
    }

    /** The socket whose slave module reports in the word. */
    public static int getSlaveModuleSocketId(long pdo) {
        return (int) ((pdo >>> 48) & 0x7);
    }

    public int getCobid1() {
        return cobid1;
    }

    public int getCobid2() {
        return cobid2;
    }

    public long getPdo1() {
        return pdo1;
    }

    public void setPdo1(long pdo1) {
        this.pdo1 = pdo1;
    }

    public long getPdo2() {
        return pdo2;
    }

    public void setPdo2(long pdo2) {
        this.pdo2 = pdo2;
    }

    /** The id of the socket at standby that the word gives. */
    public short getSocketId(long pdo) {
        return TTC580Utils.getSocketId(pdo);
    }
}
