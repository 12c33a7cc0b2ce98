package org.galvirio.ccs.subsystems.shutter.interfaces;

import java.util.List;

/**
 * Interface for the listening encoder data
 *
 */
public interface EncoderSimulatorListener {

    /**
     * Get encoder data in the form of a list of usual interface BladePosition
     * @param positions 
     */
    public void encoderSimulatorReady(List<BladePosition> positions);
}
