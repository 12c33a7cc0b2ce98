package org.galvirio.ccs.bus;

/** The priority of a message of the old bus, from the most to the least urgent. */
public enum PriorityLevel {
    CRITICAL, OPERATION, INFO, DEBUG
}
