/*
 * Enumerates four valve states: OFFLINE, SHUT, POSN and TEMP.
 */
package org.galvirio.ccs.subsystem.utility.constants;

public enum ValveState {

	OFFLINE,
	SHUT,
	POSN,
	TEMP;
    
}
