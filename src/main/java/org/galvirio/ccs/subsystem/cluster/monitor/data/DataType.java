package org.galvirio.ccs.subsystem.cluster.monitor.data;

/**
 * Declaration order fixes each constant's ordinal() value and compareTo() ordering.
 */
public enum DataType {
    // This is to identify the type of our measurements    
    TRAFFIC,
    SIZE,
    TIME;
}
