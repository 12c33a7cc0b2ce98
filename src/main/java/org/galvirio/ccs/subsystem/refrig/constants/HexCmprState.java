package org.galvirio.ccs.subsystem.refrig.constants;

/**
 * States of the hex compressors.
 */
public enum HexCmprState {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    OFFLINE,
    NORMAL,
    SETERROR,
    POSNERROR
}
