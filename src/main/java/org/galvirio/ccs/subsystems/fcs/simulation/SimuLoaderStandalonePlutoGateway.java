package org.galvirio.ccs.subsystems.fcs.simulation;

/**
 * The simulated gateway of a loader running alone.
 */
public class SimuLoaderStandalonePlutoGateway extends SimuLoaderPlutoGateway {
}
