/*
 * Simulation subclass of SimuFilterClampModule that adds nothing and inherits all its behaviour.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

public class SimuFilterClampXplusModule extends SimuFilterClampModule
{

}
