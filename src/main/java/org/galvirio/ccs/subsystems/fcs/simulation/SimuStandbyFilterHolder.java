package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.DigitalSensor;
import org.galvirio.ccs.subsystems.fcs.common.FilterHolder;

/**
 * What holds a filter at STANDBY for an autochanger without a carousel, as its simulated trucks'
 * controllers see it: a filter, of no id known, when the gateway's sensor says the carousel holds
 * one there.
 */
public class SimuStandbyFilterHolder implements FilterHolder {

    private DigitalSensor holdingFilterSensor;

    @Override
    public boolean isHoldingFilter() {
        return holdingFilterSensor.isOn();
    }

    @Override
    public int getFilterID() {
        return 0;
    }

    /** The sensor is read with the gateway's values. */
    @Override
    public void updateStateWithSensors() {
    }
}
