/*
 * Simulated temperature-module driver where every channel reads a constant 20 °C and startup
 * reuses initialize.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenSeneca4RTD;

public class SimuCanOpenSeneca4RTD extends CanOpenSeneca4RTD {

    private final static double SIMULATED_TEMPERATURE_CELSIUS = 20.0;

    @Override
    public void initialize() {
        initialized = true;
        publishData();
    }

    @Override
    public void postStart() {
        // Startup and explicit initialization therefore both set initialized and publish data.
        initialize();
    }

    @Override
    public double readChannel(int channelNO) {
        return SIMULATED_TEMPERATURE_CELSIUS;
    }

}
