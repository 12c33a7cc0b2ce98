/*
 * Simulates a carousel clamp lock sensor whose reading follows autochanger truck motion. start
 * sets the locked reading, then each truck position notification may switch it between locked and
 * unlocked by pushing a value range into the simulated ADC.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.drivers.CanCBXAI814;

/**
 * <p>
 * Simulator specific class for the acCarouselClampLockSensor.</p>
 */
public class SimuCarouselClampLockSensor extends SimuCanOpenSensor14bits implements AutochangerTruckPositionListener {

    /**
     * Unlock happens once trucks are more than 500 below this: 991499 unlocks, 991500 to 991999
     * leaves the reading unchanged, and exactly 992000 locks.
     */
    int acTrucksStandbyPosition = 992000;

    /**
     * @param adc
     * @param numOfAnalogInput
     */
    public SimuCarouselClampLockSensor(CanCBXAI814 adc, int numOfAnalogInput) {
        super(adc, numOfAnalogInput);

    }

    public void start() {
        //Start with the clamp locked.
        simulateClampIsLOCKED();
    }

    //Clamp Lock Sensor only relevant if filter actually in Autochanger
    @Override
    public void onTruckPositionChange(int newPos) {

        FCSCst.FCSLOG.finest(name + " :old Value=" + printValue());

        if (isAtStandby()) {
            FCSCst.FCSLOG.finest(name + " is AT STANDBY.");
        }

        // All three conditions must hold, otherwise the reading is left as it was.
        if (agentStateService.isInState(PhaseState.OPERATIONAL) && isAtStandby() && autochanger.isHoldingFilter()) {
            if (newPos < (acTrucksStandbyPosition - 500)) {
                //simulate clamp open
                simulateClampIsUNLOCKED();
            } else if (newPos == acTrucksStandbyPosition) {
                //simulate clamp closed
                simulateClampIsLOCKED();
            }
        }
        FCSCst.FCSLOG.finest(name + " :new Value=" + printValue());

    }

    /**
     * Locked reading spans lock sensor value B up to the sensor maximum; the cast throws
     * ClassCastException unless adc is a SimuCanOpenADC.
     */
    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateClampIsLOCKED() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, clamp.getLockSensorValueB(), clamp.getLockSensorMaxValue());
    }

    /**
     * Unlocked reading spans 0 up to lock sensor value A.
     */
    @Command(type = Command.CommandType.QUERY, level = 1)
    public void simulateClampIsUNLOCKED() {
        ((SimuCanOpenADC) adc).simulateSensorValue(this, 0, clamp.getLockSensorValueA());
    }

}
