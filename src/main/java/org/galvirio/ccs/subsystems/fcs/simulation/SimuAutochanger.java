package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.Autochanger;
import org.galvirio.ccs.subsystems.fcs.AutochangerOnlineClamp;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoLatches;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposMode;
import org.galvirio.ccs.subsystems.fcs.common.EPOSController;

import java.util.ArrayList;
import java.util.List;

/**
 * The autochanger of the simulation: before its sensors are read, the simulated sensors of the
 * latches and of the online clamps follow their controllers. A controller in current mode
 * closes with a positive current and opens with a negative one; an online clamp in position
 * mode is closed at its close position and open at its open position.
 */
public class SimuAutochanger extends Autochanger {

    /** Distance to a clamp's close or open position within which it reads there. */
    private static final int POSITION_RANGE = 100;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private SimuAutochangerPlutoGateway simuGateway;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<AutochangerOnlineClamp> clamps = new ArrayList<>();

    @Override
    public void updateStateWithSensors() {
        AutochangerTwoLatches l = getLatches();
        followLatch(l.getLatchXminusController(), l);
        followLatch(l.getLatchXplusController(), l);
        for (AutochangerOnlineClamp clamp : clamps) {
            EPOSController c = clamp.getController();
            Boolean closed = null;
            if (c.getMode() == EposMode.CURRENT) {
                int current = c.readCurrent();
                closed = current > 0 ? Boolean.TRUE : current < 0 ? Boolean.FALSE : null;
            } else if (c.getPosition() >= clamp.getTargetPositionToClose() - POSITION_RANGE) {
                closed = Boolean.TRUE;
            } else if (c.getPosition() <= clamp.getTargetPositionToOpen() + POSITION_RANGE) {
                closed = Boolean.FALSE;
            }
            if (closed == null && c.getMode() != EposMode.CURRENT) {
                simuGateway.setSensors(clamp.getCloseSensors(), false);
                simuGateway.setSensors(clamp.getOpenSensors(), false);
            } else if (closed != null) {
                simuGateway.setSensors(clamp.getCloseSensors(), closed);
                simuGateway.setSensors(clamp.getOpenSensors(), !closed);
            }
        }
        super.updateStateWithSensors();
    }

    private void followLatch(EPOSController c, AutochangerTwoLatches l) {
        int current = c.readCurrent();
        if (current != 0) {
            boolean xminus = c == l.getLatchXminusController();
            simuGateway.setSensors(xminus ? l.getLockXminusSensors() : l.getLockXplusSensors(), current > 0);
            simuGateway.setSensors(xminus ? l.getUnlockXminusSensors() : l.getUnlockXplusSensors(), current < 0);
        }
    }
}
