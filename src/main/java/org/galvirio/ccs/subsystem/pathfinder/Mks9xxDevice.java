package org.galvirio.ccs.subsystem.pathfinder;

/**
 * The PathFinder's MKS 9XX vacuum gauges: those of the vacuum subsystem.
 */
public class Mks9xxDevice extends org.galvirio.ccs.subsystem.vacuum.Mks9xxDevice {
}
