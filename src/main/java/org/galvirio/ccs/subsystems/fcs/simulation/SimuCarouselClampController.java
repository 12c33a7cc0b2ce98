/*
 * Simulates the controller of the carousel clamps on one side: writeCurrent keeps the current for
 * readCurrent, then locks or unlocks each of its clamps at the standby socket, through the
 * simulated IO module when one is found and otherwise through the clamps' simulated lock sensors,
 * and has the new state read back.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.CarouselClamp;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOSCarouselClamp;

import java.util.ArrayList;
import java.util.List;

/**
 * A simulated controller of the carousel clamps of one side: a negative current unlocks the
 * clamp of its side at standby, any other current locks it, in the simulated IO module; without
 * one (the single-filter test), on the simulated lock sensors of its clamps at standby.
 */
public class SimuCarouselClampController extends CanOpenEPOSCarouselClamp {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private SimuTTC580 hyttc580;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Carousel carousel;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<CarouselClamp> clamps = new ArrayList<>();

    /**
     * Last value written, returned unchanged by readCurrent.
     */
    protected int actualCurrent;

    @Override
    public void writeCurrent(int current) {
        actualCurrent = current;
        if (hyttc580 == null) {
            for (CarouselClamp clamp : clamps) {
                // && binds before ||: with no carousel every clamp of this controller with a
                // simulated lock sensor follows; with one, only the clamp at the standby socket
                // follows, and none does while no socket is at standby.
                if (clamp.getController() == this && clamp.getLockSensor() instanceof SimuCarouselClampLockSensor
                        && (carousel == null || carousel.getSocketAtStandby() != null && clamp.getSocketId() == carousel.getSocketAtStandby().getId())) {
                    SimuCarouselClampLockSensor sensor = (SimuCarouselClampLockSensor) clamp.getLockSensor();
                    // Only a negative current unlocks; zero locks, like any positive current.
                    if (current < 0) {
                        sensor.simulateClampIsUNLOCKED();
                    } else {
                        sensor.simulateClampIsLOCKED();
                    }
                    clamp.updateState();
                }
            }
            return;
        }
        // The standby socket is decoded from the IO module's first PDO, not asked of the carousel.
        int atStandby = hyttc580.getSocketId(hyttc580.getPdo1());
        for (CarouselClamp clamp : clamps) {
            if (clamp.getController() == this && clamp.getSocketId() == atStandby) {
                if (current < 0) {
                    hyttc580.simulateClampIsUnlocked(clamp);
                } else {
                    hyttc580.simulateClampIsLocked(clamp);
                }
                if (carousel != null) {
                    carousel.updateStateWithSensors();
                } else {
                    // Without a carousel, the PDO data is refreshed before the clamp updates its
                    // own state.
                    tcpProxy.updatePDOData();
                    clamp.updateState();
                }
            }
        }
    }

    @Override
    public int readCurrent() {
        return actualCurrent;
    }
}
