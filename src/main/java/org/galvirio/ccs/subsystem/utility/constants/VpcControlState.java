/*
 * Enumerates the two control states, MANUAL and TEMP, used by VpcControlState.
 */
package org.galvirio.ccs.subsystem.utility.constants;

public enum VpcControlState {

	MANUAL,
	TEMP;
    
}
