/*
 * Enumerates seven filter states, including loading transitions and an unknown fallback.
 */
package org.galvirio.ccs.subsystem.ocsbridge.states;

public enum FilterState {

    ROTATING,
    UNLOADED,
    LOADED,
    UNLOADING,
    LOADING,
    NOFILTER,
    UNKNOWN,
}
