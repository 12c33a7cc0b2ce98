package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.CarouselClampModule;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampLockSensor;

/**
 * This class simulates the effect of the movement on the hardware. Sensor are
 * set to simulate that the trucks has arrived at destination.
 */
public class SimuTruckMotorModule extends SftTruckMotor {

    /**
     * The autochanger and both carousel clamps are looked up by name. Their sensor modules must be
     * simulation classes or the casts below fail.
     */
    @LookupField(strategy = LookupField.Strategy.BYNAME)
    private SftAutoChangerModule autochanger;

    @LookupField(strategy = LookupField.Strategy.BYNAME)
    private CarouselClampModule clampXminus;

    @LookupField(strategy = LookupField.Strategy.BYNAME)
    private CarouselClampModule clampXplus;

    public SimuTruckMotorModule() {
    }

    /**
     * Moves the Autochanger trucks to their landing position. No action is done
     * if trucks are not at STANDBY position.
     */
    @Override
    public String moveToStandback() {
        // Moves only from STANDBY. In every case the same text is returned, so the message does
        // not show whether a move happened.
        if (autochanger.isAtStandby()) {
            setMovingToStandback(true);
            // The travel time is cut tenfold for simulation, by integer division. Example: 5000 ms
            // becomes 500 ms, and anything under 10 ms becomes no wait.
            long timeToGo = autochanger.getTimeToGoToStandback() / 10; // factor to go quickly in simulation
            try {
                FCSCst.FCSLOG.debug(name + ": Waiting for the motor to go to STANDBACK");
                Thread.sleep(timeToGo);
            } catch (InterruptedException ex) {
                FCSCst.FCSLOG.debug(ex);
                Thread.currentThread().interrupt();
            }
            setMovingToStandback(false);
            // Sensors values are updated to simulate sensor signal at STANDBACK
            SimuCompactIOModule simuRailsSensors 
                    = (SimuCompactIOModule) autochanger.getRailsSensorsDIO();
            simuRailsSensors.setHexaValue(80);
            SimuCompactIOModule simuFilterSensors 
                    = (SimuCompactIOModule) autochanger.getFilterSensorsDIO();
            // Emptiness is read after the rails sensors are set. A loaded truck leaving takes the
            // filter out of both carousel clamps.
            if(autochanger.isTrucksEmpty()){
                simuFilterSensors.simulateFilterPresenceInLatches(0);
            } else {
                ((SimuCarouselClampFilterPresenceSensor)clampXminus.getFilterPresenceSensor()).simulateNoFilter();
                ((SimuCarouselClampFilterPresenceSensor)clampXplus.getFilterPresenceSensor()).simulateNoFilter();
                FCSCst.FCSLOG.debug("====> END OF moveToStandback");
            }
        }
        return "Trucks are At Standback.";
    }

    /**
     * Moves the Autochanger trucks to their take off position. No action is
     * done if trucks are not at STANBACK position.
     */
    @Override
    public String moveToStandby() {
        // Moves only from STANDBACK, with the full travel time.
        if (autochanger.isAtStandback()) {
            setMovingToStandby(true);
            long timeToGo = autochanger.getTimeToGoToStandby();
            try {
                FCSCst.FCSLOG.debug(name + ": Waiting for the motor to go to STANDBY");
                Thread.sleep(timeToGo);
            } catch (InterruptedException ex) {
                FCSCst.FCSLOG.debug(ex);
                Thread.currentThread().interrupt();
            }
            setMovingToStandby(false);
            // Sensors values are updated to simulate sensor signal at STANDBY
            SimuCompactIOModule simuRailsSensor
                    = (SimuCompactIOModule) autochanger.getRailsSensorsDIO();
            simuRailsSensor.setHexaValue(160);
            SimuCompactIOModule simuFilterSensors 
                    = (SimuCompactIOModule) autochanger.getFilterSensorsDIO();
            // A loaded truck arriving at standby shows the filter as lockable and both clamps as
            // locked.
            if(autochanger.isTrucksEmpty()){
                simuFilterSensors.simulateFilterPresenceInLatches(1);
            } else {
                ((SimuCarouselClampFilterPresenceSensor)
                        clampXminus.getFilterPresenceSensor()).simulateFilterIsLockable();
                ((SimuCarouselClampFilterPresenceSensor)
                        clampXplus.getFilterPresenceSensor()).simulateFilterIsLockable();
                ((SimuCarouselClampLockSensor)
                        clampXminus.getLockSensor()).simulateClampIsLOCKED();
                ((SimuCarouselClampLockSensor)
                        clampXplus.getLockSensor()).simulateClampIsLOCKED();
            }
        }
        return "Trucks are At Standby.";
    }

    @Override
    public String off() {
        // Only the moving flags are cleared. The sensors keep the last simulated position.
        setMovingToStandback(false);
        setMovingToStandby(false);
        return "Trucks motor is OFF";
    }

}
