package org.galvirio.ccs.subsystems.fcs.simulation;

/**
 * Simulated Pluto gateway whose initialization only marks it as initialized.
 */
public class SimuCarouselStandalonePlutoGateway extends SimuPlutoGateway {

    public SimuCarouselStandalonePlutoGateway() {
        super();
    }

    @Override
    public void init() {
        // super.init() is not called; only the initialized flag is set.
        this.initialized = true;
    }

}
