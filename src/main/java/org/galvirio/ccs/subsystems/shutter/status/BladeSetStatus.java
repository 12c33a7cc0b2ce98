/*
 * Snapshots a blade set's position and configuration into a bus status at construction; the float
 * position is copied, so later blade movement leaves getBladeSetPosition unchanged.
 */
package org.galvirio.ccs.subsystems.shutter.status;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladeSet;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladeSetConfiguration;

/**
 * Conveys the position readout of a blade set
 */
public class BladeSetStatus extends Status {

    private float position;
    private BladeSetConfiguration configuration;
    
    /**
     * Package-private, so only code in this package can build one.
     */
    BladeSetStatus(BladeSet bladeSet) {
        this.position = bladeSet.getCurrentPosition();
        this.configuration = bladeSet.getBladeSetConfiguration();
    }
    
    public float getBladeSetPosition() {
        return position;
    }

    public BladeSetConfiguration getBladeSetConfiguration() {
        return configuration;
    }
    
}
