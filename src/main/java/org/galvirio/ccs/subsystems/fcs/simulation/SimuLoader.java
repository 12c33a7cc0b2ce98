package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.Loader;

/**
 * Mock Loader where the PLC always allows carrier and hooks motion.
 *
 */
public class SimuLoader extends Loader {

    /**
     * Both PLC permissions are always granted, so the PLC never blocks loader motion in
     * simulation.
     */
    @Override
    public boolean isCarrierMotionAllowedByPLC() {
        return true;
    }

    @Override
    public boolean isHooksMotionAllowedByPLC() {
        return true;
    }

}
