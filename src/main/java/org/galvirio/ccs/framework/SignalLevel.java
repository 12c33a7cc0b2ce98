package org.galvirio.ccs.framework;

/** How urgent a signal is: a halt stops at once, a stop brings motion to an orderly end. */
public enum SignalLevel {
    HALT, STOP
}
