/*
 * Simulates a carousel clamp's filter-presence sensor. It reacts to autochanger truck moves by
 * pushing a pair of values into the simulated ADC, and the pair is built from the clamp's
 * filter-presence values. At start it reports a lockable filter.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.drivers.CanCBXAI814;

public class SimuCarouselClampFilterPresenceSensor extends SimuCanOpenSensor14bits implements AutochangerTruckPositionListener {

    /**
     * Truck position treated as standby. Moves more than 500 below it count as leaving, e.g.
     * 991499 < 991500.
     */
    int  acTrucksStandbyPosition = 992000;
               
               
    public SimuCarouselClampFilterPresenceSensor(CanCBXAI814 adc, int nbAI) {
        super(adc, nbAI);
    }

    public void start() {
                        // Starts in the lockable state, so the sensor has a value before any truck
                        // moves.
                        simulateFilterIsLockable(); 
    }

    @Override
    public void onTruckPositionChange(int newPos) {
                
        FCSCst.FCSLOG.finest(name + " :old Value=" + printValue());
        if (isAtStandby()) {
            FCSCst.FCSLOG.finest(name + " is AT STANDBY.");
        }

        // Truck moves change the value only in the OPERATIONAL phase, at standby, with the
        // autochanger holding a filter.
        if (s.isInState(PhaseState.OPERATIONAL) && isAtStandby()) {
            if (autochanger.isHoldingFilter()) {
                // trucks moved away from standby: the filter leaves the clamp
                if (newPos < (acTrucksStandbyPosition - 500)) {
                    // filter_absent
                    simulateNoFilter();
                } else if (newPos == acTrucksStandbyPosition) {
                    // Needs an exact match. A value such as 991600 leaves the sensor value
                    // unchanged.
                    simulateFilterIsLockable();
                }
            }
        }
        FCSCst.FCSLOG.finest(name + " :new Value=" + printValue());
    }
                
                
    /**
     * Each command passes two values to the ADC. The pairs chain A-B, B-C, then C-32767 and 0-A.
     */
    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateFilterIsLockable() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, clamp.getFilterPresenceValueA(), clamp.getFilterPresenceValueB());
    }

    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateFilterIsNotLockable() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, clamp.getFilterPresenceValueB(), clamp.getFilterPresenceValueC());
    }

    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateNoFilter() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, clamp.getFilterPresenceValueC(), 32767);
    }

    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateFilterIsInError() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, 0, clamp.getFilterPresenceValueA());
    }

}
