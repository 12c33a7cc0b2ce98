package org.galvirio.ccs.subsystems.fcs.simulation;

/**
 * The simulated gateway of an autochanger running alone: the sensors that tell whether the
 * carousel or the loader holds the filter are simulated too.
 */
public class SimuAutochangerStandalonePlutoGateway extends SimuAutochangerPlutoGateway {
}
