package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.CarouselClamp;
import org.galvirio.ccs.subsystems.fcs.CarouselSocket;

/**
 * The carousel of the simulation, on the simulated controller and IO module. It starts with its
 * first socket at STANDBY, the sockets that hold a filter clamped on it, the others empty.
 */
public class SimuCarousel extends Carousel {

    @Override
    public void postStart() {
        SimuTTC580 ttc = (SimuTTC580) hyttc580;
        for (CarouselSocket s : sockets) {
            ttc.simulateSocketAtStandby((short) s.getId());
            for (CarouselClamp c : new CarouselClamp[]{s.getClampXminus(), s.getClampXplus()}) {
                ttc.simulateClampIsLocked(c);
                if (s.getFilterID() != 0) {
                    ttc.simulateClampFilterIsLockable(c);
                } else {
                    ttc.simulateClampNoFilter(c);
                }
            }
        }
        if (!sockets.isEmpty()) {
            CarouselSocket first = sockets.get(0);
            ttc.simulateSocketAtStandby((short) first.getId());
            ttc.simulateSlaveStatus((short) first.getId());
            ((SimuCarouselController) carouselController).setSsiPosition(first.getStandbyPosition());
        }
        updateStateWithSensors();
    }
}
