/*
 * Replaces PT100 hardware access with a fixed 20 °C reading, and startup marks the driver
 * initialized and publishes data at once.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenPT100;

public class SimuCanOpenPT100 extends CanOpenPT100 {

    private final static double SIMULATED_TEMPERATURE_CELSIUS = 20.0;

    @Override
    public void postStart() {
        initialized = true;
        publishData();
    }

    @Override
    public void updateTemperatures() {
        // nothing to read in simulation
    }

    @Override
    public long readTemperature(int subindex) {
        // Scaled by 1000 and truncated to long, giving 20000.
        return (long) (SIMULATED_TEMPERATURE_CELSIUS * 1000);
    }

}
