/*
 * Simulates the carousel clamp's filter presence sensor by making the simulated ADC produce a
 * value in one of four ranges taken from the clamp's thresholds. It listens to autochanger truck
 * positions. While the agent is OPERATIONAL and the autochanger holds a filter at standby, it
 * switches between no filter and a lockable filter as the trucks move.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.drivers.CanCBXAI814;
import org.galvirio.ccs.subsystems.fcs.simulation.AutochangerTruckPositionListener;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenADC;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenSensor14bits;

public class SimuCarouselClampFilterPresenceSensor extends SimuCanOpenSensor14bits implements AutochangerTruckPositionListener {

    /**
     * Truck position at standby. Positions more than 500 below it read as no filter.
     */
    int acTrucksStandbyPosition = 992000;

    public SimuCarouselClampFilterPresenceSensor(CanCBXAI814 adc, int numOfAnalogInput) {
        super(adc, numOfAnalogInput);
    }

    public void start() {
        simulateFilterIsLockable();
    }

    @Override
    /**
     * When the Autochanger is at standby and holding a filter, the filter
     * detection sensor value depends on the location of the filter.
     */
    public void onTruckPositionChange(int newPos) {
        FCSCst.FCSLOG.finest(name + " :old Value=" + printValue());
        if (this.isAtStandby()) {
            FCSCst.FCSLOG.finest(name + " is AT STANDBY.");
        }
        if (agentStateService.isInState(PhaseState.OPERATIONAL)) {
            // For example, newPos 991400 is below 991500 and gives no filter, and 992000 gives
            // lockable. Values from 991500 to 991999, or above 992000, leave the sensor value as
            // it was.
            if (this.isAtStandby() && autochanger.isHoldingFilter()) {
                //filter is far from the sensor
                if (newPos < acTrucksStandbyPosition - 500) {
                    simulateNoFilter();
                }
                //filter in front the sensor
                else if (newPos == acTrucksStandbyPosition) {
                    simulateFilterIsLockable();
                }
            }
        }
        FCSCst.FCSLOG.finest(name + " :new Value=" + printValue());
    }

    /**
     * Ranges passed to simulateSensorValue: lockable runs from the min value to value A, not
     * lockable from A to B, no filter from B to 32767, and error from 0 to the min value.
     */
    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateFilterIsLockable() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, clamp.getFilterPresenceMinValue(), clamp.getFilterPresenceValueA());
    }

    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateFilterIsNotLockable() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, clamp.getFilterPresenceValueA(), clamp.getFilterPresenceValueB());
    }

    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateNoFilter() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, clamp.getFilterPresenceValueB(), 32767);
    }

    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateFilterIsInError() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, 0, clamp.getFilterPresenceMinValue());
    }

}
