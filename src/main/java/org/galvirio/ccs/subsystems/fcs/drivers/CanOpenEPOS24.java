package org.galvirio.ccs.subsystems.fcs.drivers;

/**
 * An EPOS 24 motor controller on the CAN bus, as the mid generation's online clamp drives it
 * (enabled, in current mode, its parameters written, then its current).
 */
public class CanOpenEPOS24 extends CanOpenEPOS {
}
