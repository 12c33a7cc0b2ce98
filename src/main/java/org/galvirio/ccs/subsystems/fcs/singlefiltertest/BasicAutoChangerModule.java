package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

/**
 * The autochanger of the mid generation's single-filter test: the {@link BasicAutoChanger}.
 */
public abstract class BasicAutoChangerModule extends BasicAutoChanger {

    public BasicAutoChangerModule(SftFilterLatch latchXminus, SftFilterLatch latchXplus, TruckModule truckXminus, TruckModule truckXplus, String railsSensorsDIOName, String filterSensorsDIOName) {
        super(latchXminus, latchXplus, truckXminus, truckXplus, railsSensorsDIOName, filterSensorsDIOName);
    }

    /** The id of the filter on the trucks, 0 when none. */
    @Override
    public int getFilterID() {
        return getFilterOnTrucks() == null ? 0 : getFilterOnTrucks().getFilterID();
    }
}
