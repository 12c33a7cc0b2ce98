package org.galvirio.ccs.subsystem.utility.constants;

/**
 * The MpmMonitorControl java agent is a power management entity
 * that forced to it top level, so that it can turn off individual
 * PLCs in the MPM's. It manages these independently of the 
 * two main MPM agents without regard for the state of their 
 * MPM control logic.
 */
public class MonitorControl {
    /**
     * Shared node name. Anything that matches on it needs this exact, case-sensitive string.
     */
    public static final String NODE_NAME = "MonitorControl";

}
