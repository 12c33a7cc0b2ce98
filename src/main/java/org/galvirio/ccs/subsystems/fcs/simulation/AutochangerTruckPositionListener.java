/*
 * Callback contract for receiving a new autochanger truck position value.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

public interface AutochangerTruckPositionListener {

	public void onTruckPositionChange(int truckPosition);
}
