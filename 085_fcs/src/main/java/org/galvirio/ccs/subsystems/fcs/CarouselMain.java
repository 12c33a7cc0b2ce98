package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.commons.annotations.LookupField;

/**
 * The top of a carousel agent running alone.
 */
public class CarouselMain extends MainModule {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Carousel carousel;

    public CarouselMain(String name) {
        super(name, null);
    }

    @Override
    public void updateStateWithSensors() {
        carousel.updateStateWithSensors();
    }
}
