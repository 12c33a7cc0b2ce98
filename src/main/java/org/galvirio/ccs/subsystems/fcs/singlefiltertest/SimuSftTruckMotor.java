package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.CarouselClamp;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampLockSensor;

/**
 * The simulated trucks motor of the single-filter test: at the trucks' arrival it sets what the
 * sensors then read, as {@link SimuTruckMotorModule} does for the mid generation's test: the rails
 * sensors at standby or at standback; empty trucks find the filter between their latches at
 * standby and leave it there; loaded trucks take it out of the carousel's clamps, and bring it
 * back at standby, where the clamps lock on it.
 */
public class SimuSftTruckMotor extends SftTruckMotor {

    @LookupField(strategy = LookupField.Strategy.BYNAME)
    private SftAutoChanger autochanger;

    @LookupField(strategy = LookupField.Strategy.BYNAME)
    private SftCarousel carousel;

    /** The rails sensors' word at standby and at standback. */
    private int standbyValue = 0xA0;
    private int standbackValue = 0x50;

    @Override
    protected void arrived(boolean atStandby) {
        ((SimuCompactIO) autochanger.getRailsSensorsDIO()).setHexaValue(atStandby ? standbyValue : standbackValue);
        if (autochanger.isTrucksEmpty()) {
            ((SimuCompactIO) autochanger.getFilterSensorsDIO()).simulateFilterPresenceInLatches(atStandby ? 1 : 0);
            return;
        }
        for (CarouselClamp clamp : new CarouselClamp[]{carousel.getClampXminus(), carousel.getClampXplus()}) {
            SimuCarouselClampFilterPresenceSensor presence = (SimuCarouselClampFilterPresenceSensor) clamp.getFilterPresenceSensor();
            if (atStandby) {
                presence.simulateFilterIsLockable();
                ((SimuCarouselClampLockSensor) clamp.getLockSensor()).simulateClampIsLOCKED();
            } else {
                presence.simulateNoFilter();
            }
        }
    }
}
