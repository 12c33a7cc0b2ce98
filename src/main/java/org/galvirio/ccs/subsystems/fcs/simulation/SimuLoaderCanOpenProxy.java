package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.drivers.LoaderCanOpenProxy;

/**
 * Simulation version of LoaderCanOpenProxy.
 *
 * Inherits all functionality from LoaderCanOpenProxy except start, which does
 * nothing.
 *
 */
public class SimuLoaderCanOpenProxy extends LoaderCanOpenProxy {
    
    /**
     * No-op start method for simulation.
     */
    @Override
    public void start() {
        // no-op: no need to start for simu.
    }
    

    
}
