/*
 * Simulated pair of autochanger trucks built from the same trucks and controllers as the parent.
 * It always targets the configured online position and does nothing to release truck tension on
 * the clamps.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.AutochangerTruck;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoTrucks;
import org.galvirio.ccs.subsystems.fcs.common.EPOSControllerForLinearRail;

public class SimuAutochangerTwoTrucks extends AutochangerTwoTrucks {

    public SimuAutochangerTwoTrucks(AutochangerTruck truckXminus, AutochangerTruck truckXplus, 
            EPOSControllerForLinearRail acTruckXminusController,
            EPOSControllerForLinearRail acTruckXplusController
            ) {
        
        super(truckXminus,truckXplus,acTruckXminusController, acTruckXplusController);
    }

    @Override
    public int findTargetOnlinePosition() {
        return getOnlinePosition();
    }

    @Override
    public void releaseTruckTensionOnClamps() {
    }

}
