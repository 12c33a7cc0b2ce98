/*
 * Bus value notification that carries one refrigeration channel's name and float value.
 */
package org.galvirio.ccs.subsystems.refrig.status;

import org.galvirio.ccs.bus.ValueNotification;

public class RefrigChannelValueStatus extends ValueNotification {

	public RefrigChannelValueStatus( String channelName, float channelValue ){
		super( channelName, channelValue );
	}
}
