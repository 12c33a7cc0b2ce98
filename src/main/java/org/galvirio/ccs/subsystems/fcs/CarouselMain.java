package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.common.PlutoGatewayInterface;

/**
 * The top of a carousel agent running alone.
 */
public class CarouselMain extends MainModule {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Carousel carousel;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private PlutoGatewayInterface plutoGateway;

    public CarouselMain(String name) {
        super(name, null);
    }

    /** Reads the gateway, when there is one (whether the autochanger holds the filter), then the carousel. */
    @Override
    public void updateStateWithSensors() {
        if (plutoGateway != null) {
            plutoGateway.updateValues();
        }
        carousel.updateStateWithSensors();
    }
}
