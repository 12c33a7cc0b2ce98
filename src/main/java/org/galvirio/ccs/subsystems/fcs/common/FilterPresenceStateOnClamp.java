/*
 * What a clamp's sensing says about a filter: none, engaged, unknown or in error.
 */
package org.galvirio.ccs.subsystems.fcs.common;

public enum FilterPresenceStateOnClamp {

    NOFILTER,
    ENGAGED,
    UNKNOWN,
    ERROR
}
