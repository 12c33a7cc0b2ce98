package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

/**
 * Told by the trucks motor of the single-filter test when the trucks arrive.
 */
public interface TruckMotorListener {

    void onTruckEvent();
}
