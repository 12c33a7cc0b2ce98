package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.CarouselClamp;
import org.galvirio.ccs.subsystems.fcs.CarouselSocket;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenTTC580;

/**
 * The simulated IO module of the carousel: it keeps the sensor values of each socket, writes
 * those of the socket at standby in its first PDO and those of another socket in its second,
 * and sends both on the simulated CAN interface. A sensor value is set from the thresholds of
 * its clamp (the PDO field is a quarter of the sensor value).
 */
public class SimuTTC580 extends CanOpenTTC580 {

    /** Field positions in a PDO word: filter presence X+, lock X+, filter presence X-, lock X-. */
    private static final int FP_XP = 0;
    private static final int LOCK_XP = 12;
    private static final int FP_XM = 24;
    private static final int LOCK_XM = 36;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Carousel carousel;

    /** The PDO fields of each socket, by socket id and field position. */
    private final Map<Integer, Map<Integer, Integer>> socketFields = new HashMap<>();
    private volatile boolean powerSave;

    @Override
    public void initializeAndCheckHardware() {
        super.initializeAndCheckHardware();
        setPdo1(pdo1);
        setPdo2(pdo2);
    }

    @Override
    public void setPdo1(long pdo1) {
        this.pdo1 = pdo1;
        send(cobid1, pdo1);
    }

    @Override
    public void setPdo2(long pdo2) {
        this.pdo2 = pdo2;
        send(cobid2, pdo2);
    }

    private void send(int cobid, long value) {
        if (tcpProxy != null && tcpProxy.getCanInterface() instanceof SimuCanOpenInterface) {
            ((SimuCanOpenInterface) tcpProxy.getCanInterface()).simulatePDOData(cobid, value);
        }
    }

    private static long withField(long pdo, int position, int bits, long value) {
        long mask = ((1L << bits) - 1) << position;
        return (pdo & ~mask) | ((value << position) & mask);
    }

    private static int field(long pdo, int position) {
        return (int) ((pdo >>> position) & 0xFFF);
    }

    /** Sets a field of the clamp's socket, in the first PDO when at standby, else in the second. */
    private void simulate(CarouselClamp clamp, boolean lock, int value, boolean atStandby) {
        int position = clamp.isXminus() ? (lock ? LOCK_XM : FP_XM) : (lock ? LOCK_XP : FP_XP);
        socketFields.computeIfAbsent(clamp.getSocketId(), k -> new HashMap<>()).put(position, value);
        if (atStandby) {
            setPdo1(withField(pdo1, position, 12, value));
        } else {
            setPdo2(withField(pdo2, position, 12, value));
        }
    }

    private static int locked(CarouselClamp c) {
        return c.getLockSensorMaxValue() / 4;
    }

    private static int unlocked(CarouselClamp c) {
        return c.getLockSensorValueA() / 4 - 10;
    }

    private static int lockable(CarouselClamp c) {
        return (c.getFilterPresenceOffset1() + c.getFilterPresenceOffset2()) / 8;
    }

    private static int noFilter(CarouselClamp c) {
        return c.getFilterPresenceValueB() / 4 + 1;
    }

    public void simulateClampIsLocked(CarouselClamp clamp) {
        simulate(clamp, true, locked(clamp), true);
    }

    public void simulateClampIsUnlocked(CarouselClamp clamp) {
        simulate(clamp, true, unlocked(clamp), true);
    }

    public void simulateClampIsLockedNotAtS(CarouselClamp clamp) {
        simulate(clamp, true, locked(clamp), false);
    }

    public void simulateClampFilterIsLockable(CarouselClamp clamp) {
        simulate(clamp, false, lockable(clamp), true);
    }

    public void simulateClampFilterIsLockableNotAtS(CarouselClamp clamp) {
        simulate(clamp, false, lockable(clamp), false);
    }

    public void simulateClampFilterIsNotLockable(CarouselClamp clamp) {
        simulate(clamp, false, (clamp.getFilterPresenceOffset2() + clamp.getFilterPresenceValueB()) / 8, true);
    }

    public void simulateClampNoFilter(CarouselClamp clamp) {
        simulate(clamp, false, noFilter(clamp), true);
    }

    public void simulateClampFilterIsInError(CarouselClamp clamp) {
        simulate(clamp, false, clamp.getFilterPresenceOffset1() / 4 - 1, true);
    }

    /** The socket at standby: its kept fields go to the first PDO. */
    public void simulateSocketAtStandby(short socketId) {
        long pdo = withField(pdo1, 61, 3, socketId);
        for (Map.Entry<Integer, Integer> f : socketFields.getOrDefault((int) socketId, Map.of()).entrySet()) {
            pdo = withField(pdo, f.getKey(), 12, f.getValue());
        }
        setPdo1(pdo);
    }

    /** The socket described by the second PDO: it takes the fields the PDO holds. */
    public void simulateSocketNotAtStandby(short socketId) {
        Map<Integer, Integer> fields = socketFields.computeIfAbsent((int) socketId, k -> new HashMap<>());
        for (int position : new int[]{FP_XP, LOCK_XP, FP_XM, LOCK_XM}) {
            fields.put(position, field(pdo2, position));
        }
        setPdo2(withField(pdo2, 61, 3, socketId));
    }

    /** The slave module of this socket reports it at standby. */
    public void simulateSlaveStatus(short socketId) {
        setPdo1(withField(pdo1, 48, 3, socketId));
    }

    /** The slave module of this socket reports it away from standby. */
    public void simulateSlaveStatusNotAtS(short socketId) {
        setPdo2(withField(pdo2, 48, 3, socketId));
    }

    /** The carousel stopped at this position: the socket whose standby position it is goes to the first PDO. */
    public void simulateSocketSensors(int position) {
        short id = 0;
        for (CarouselSocket s : carousel.getSockets()) {
            if (s.getStandbyPosition() == position) {
                id = (short) s.getId();
            }
        }
        int previous = getSocketId(pdo1);
        if (previous != 0) {
            Map<Integer, Integer> fields = socketFields.computeIfAbsent(previous, k -> new HashMap<>());
            for (int p : new int[]{FP_XP, LOCK_XP, FP_XM, LOCK_XM}) {
                fields.put(p, field(pdo1, p));
            }
        }
        simulateSocketAtStandby(id);
        simulateSlaveStatus(id);
    }

    /** The filter left the socket at standby with the autochanger. */
    public void updateDisengageFromAC() {
        CarouselSocket socket = carousel.getSocketAtStandby();
        if (socket != null) {
            simulate(socket.getClampXminus(), false, noFilter(socket.getClampXminus()), true);
            simulate(socket.getClampXplus(), false, noFilter(socket.getClampXplus()), true);
            socket.setFilterID(0);
        }
    }

    /** The autochanger put this filter in the socket at standby. */
    public void updateStoreFilterOnCarousel(int filterID) {
        CarouselSocket socket = carousel.getSocketAtStandby();
        if (socket != null) {
            simulate(socket.getClampXminus(), false, lockable(socket.getClampXminus()), true);
            simulate(socket.getClampXplus(), false, lockable(socket.getClampXplus()), true);
            socket.setFilterID(filterID);
        }
    }

    public void simulatePowerSaveActivated() {
        powerSave = true;
    }

    public void simulatePowerSaveDeactivated() {
        powerSave = false;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the carousel is in power save.")
    public boolean isPowerSave() {
        return powerSave;
    }

    @Override
    public String toString() {
        return super.toString() + "/pdo1=0x" + Long.toHexString(pdo1) + "/pdo2=0x" + Long.toHexString(pdo2);
    }
}
