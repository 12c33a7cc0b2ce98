package org.galvirio.ccs.common.devices.power.distribution.state;

/*
 * Represents the possible states of a Pdu.
 */
public enum PduState {
    /**
     * Declaration order sets ordinal and compareTo, so inserting or moving a state changes both.
     */
    NOTCONFIGURED, OFF, OK, ON, TRIPPED;
}
