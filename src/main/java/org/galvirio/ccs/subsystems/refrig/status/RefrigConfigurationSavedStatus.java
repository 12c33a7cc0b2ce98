/*
 * Empty status whose type alone signals a saved configuration.
 */
package org.galvirio.ccs.subsystems.refrig.status;

import org.galvirio.ccs.bus.Status;

public class RefrigConfigurationSavedStatus extends Status {
	
	public RefrigConfigurationSavedStatus(){
		
	}

}
