/*
 * Simulated strain gauge: readStrain returns whatever value setStrain last stored.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenStrainGauge;

public class SimuCanOpenStrainGauge extends CanOpenStrainGauge {

    public void setStrain(short newStrain) {
        strain=newStrain;
    }

    @Override
    public short readStrain() {
        return strain;
    }
}
