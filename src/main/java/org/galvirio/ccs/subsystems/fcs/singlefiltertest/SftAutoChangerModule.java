/*
 * Moves the autochanger trucks between standby and standback with timed motor runs instead of
 * position feedback. After the precondition check and a rail-sensor read, it starts the motor,
 * sleeps a fixed time, switches the motor off and reads the sensors again to decide success. When
 * the trucks sit at the starting end, the motor first pushes them toward that same end for two
 * seconds before the real travel. The filter moves add emptiness and carousel checks around these
 * moves, then refresh the latches and publish.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.Filter;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

public class SftAutoChangerModule extends BasicAutoChangerModule {

    protected SftTruckMotor sftTrucksMotor;

    /**
     * Milliseconds the motor pushes toward the current end before travelling; each full travel is
     * given 10,000 ms.
     */
    private final long timeToConfortAPosition = 2000l;
    private final long timeToGoToStandby = 10 * 1000;
    private final long timeToGoToStandback = 10 * 1000;

    public SftAutoChangerModule(SftFilterLatch latchXminus, SftFilterLatch latchXplus, TruckModule truckXminus, TruckModule truckXplus, String railsSensorsDIOName, String filterSensorsDIOName, SftTruckMotor sftTrucksMotor) {
        super(latchXminus, latchXplus, truckXminus, truckXplus, railsSensorsDIOName, filterSensorsDIOName);
        this.sftTrucksMotor = sftTrucksMotor;
    }

    public SftTruckMotor getSftTrucksMotor() {
        return sftTrucksMotor;
    }

    public long getTimeToConfortAPosition() {
        return timeToConfortAPosition;
    }

    public long getTimeToGoToStandback() {
        return timeToGoToStandback;
    }

    public long getTimeToGoToStandby() {
        return timeToGoToStandby;
    }

    /**
     * Motion is reported by the truck motor, not by the rail sensors.
     */
    @Override
    public boolean isMovingToStandback() {
        return sftTrucksMotor.isMovingToStandback();
    }

    @Override
    public boolean isMovingToStandby() {
        return sftTrucksMotor.isMovingToStandby();
    }

    @Override
    public void quickStopAction(FcsEnumerations.MobileItemAction action, long delay) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isMoving() {
        return (isMovingToStandback() || isMovingToStandby());
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns without moving when the trucks are already at standback. Only an ERROR location is
     * rejected, so trucks between the two ends still go on to a standback move.
     */
    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Go to STANDBACK")
    public String goToStandback() {
        checkPreConditionsForTrucksMotion();

        updateTrucksLocationWithSensors();

        if (isAtStandback()) {
            return name + " trucks already at standback location";
        }

        if (getTrucksLocation().equals(FcsEnumerations.AutoChangerTrucksLocation.ERROR)) {
            FCSLOG.error(name + " Cannot execute goToStandback : ERROR in reading rails sensors");
            throw new RejectedCommandException(name + " Cannot execute goToStandback : ERROR in reading rails sensors.");
        }

        if (isAtStandby()) {
            //A filter locked on the trucks can't leave while the carousel holds it
            if (!isTrucksEmpty() && getLatchesState() == FcsEnumerations.LockStatus.LOCKED) {
                // Clamp sensors are re-read first, so the holding check uses fresh values; empty
                // trucks or unlocked latches skip this check.
                carousel.updateClampsStateWithSensors();
                if (carousel.isHoldingFilterAtStandby()) {
                    throw new RejectedCommandException(name + " can't move filter to standback because the carousel is holding the filter at standby.");
                }
            }

            //wait to conform position
            FCSLOG.debug(name + ": The position is being conforted");
            // Drives toward standby, where the trucks already are, for the comfort time; the motor
            // is not switched off before the travel command follows.
            sftTrucksMotor.moveToStandby();

            try {
                // An interrupt ends the wait and is kept, so the travel below stops the motor.
                Thread.sleep(timeToConfortAPosition);
            } catch (InterruptedException ex) {
                FCSLOG.debug(ex);
                Thread.currentThread().interrupt();
            }
        }

        FCSLOG.info(name + " IS GOING TO STANDBACK POSITION");

        sftTrucksMotor.moveToStandback();

        try {
            Thread.sleep(timeToGoToStandback);
        } catch (InterruptedException ex) {
            // An interrupt during travel switches the motor off, keeps the interrupt flag and ends
            // with FailedCommandException, without re-reading the location.
            FCSLOG.debug(ex);
            sftTrucksMotor.off();
            Thread.currentThread().interrupt();
            throw new FailedCommandException(name + " interrupted while going to STANDBACK POSITION");
        }

        sftTrucksMotor.off();

        // Check position
        updateTrucksLocationWithSensors();

        // Success rests only on the sensors read after the motor stops, so after the full 10 s any
        // location other than standback throws.
        if (isAtStandback()) {
            FCSLOG.debug("====> " + name + "  IS AT STANDBACK POSITION");
            return name + " IS AT STANDBACK POSITION";
        } else {
            throw new FailedCommandException(name + "could not go to STANDBACK POSITION");
        }
    }

    /**
     * Unlike goToStandback, this rejects an UNKNOWN location as well as ERROR, so trucks between
     * the ends are refused; it returns at once when they are already at standby.
     */
    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Go to STANDBY.")
    public String goToStandby() {
        checkPreConditionsForTrucksMotion();

        updateTrucksLocationWithSensors();

        if (isAtStandby()) {
            return name + "trucks already at standby position";
        }

        if (getTrucksLocation().equals(FcsEnumerations.AutoChangerTrucksLocation.UNKNOWN)) {
            FCSLOG.error(name + " Cannot execute goToStandby : Trucks are between standback and standby location.");
            throw new RejectedCommandException(name + " Cannot execute goToStandby : Trucks are between standback and standby location.");
        }

        if (getTrucksLocation().equals(FcsEnumerations.AutoChangerTrucksLocation.ERROR)) {
            FCSLOG.error(name + " Cannot execute goToStandby : ERROR in reading rails sensors");
            throw new RejectedCommandException(name + " Cannot execute goToStandby : ERROR in reading rails sensors.");
        }

        if (isAtStandback()) {
            sftTrucksMotor.moveToStandback();

            //wait to confort position
            try {
                FCSLOG.debug(name + ": Waiting for the position to be conforted");
                Thread.sleep(timeToConfortAPosition);
            } catch (InterruptedException ex) {
                // The interrupt is kept on the thread, so the travel sleep below throws at once
                // and its catch switches the motor off.
                FCSLOG.error(ex);
                Thread.currentThread().interrupt();
            }
        }

        FCSLOG.info(name + " IS GOING TO STANDBY POSITION");

        sftTrucksMotor.moveToStandby();

        try {
            FCSLOG.debug(name + ": Waiting for the trucks to go to STANDBY");
            Thread.sleep(timeToGoToStandby);
        } catch (InterruptedException ex) {
            FCSLOG.error(ex);
            sftTrucksMotor.off();
            Thread.currentThread().interrupt();
            throw new FailedCommandException(name + " interrupted while going to STANDBY POSITION");
        }

        sftTrucksMotor.off();

        //check position
        updateTrucksLocationWithSensors();

        if (isAtStandby()) {
            FCSLOG.debug("====> " + name + "  IS AT STANDBY POSITION");
            return name + " IS AT STANDBY POSITION";
        } else {
            throw new FailedCommandException(name + " could not go to STANDBY POSITION");
        }
    }

    /**
     * Empty trucks are rejected before any motion; aFilter is used only for its name in the
     * message, after the move.
     */
    @Override
    public String moveFilterToStandback(Filter aFilter) {
        if (isTrucksEmpty()) {
            throw new RejectedCommandException(name + " unable to moveFilterToStandback: Autochanger is empty");
        }
        goToStandback();
        updateLatchesStateWithSensors();
        publishDataAndNotifyObservers();
        return name + ": " + aFilter.getName() + " is at standback position.";
    }

    @Override
    public String moveFilterToStandby(Filter aFilter) {
        if (isTrucksEmpty()) {
            throw new RejectedCommandException(name + "/moveFilterToStandby: Autochanger is empty");
        }
        // Clamp sensors are re-read first, and the trucks don't move unless the carousel reports
        // it is ready to grab at standby.
        carousel.updateClampsStateWithSensors();
        if (!carousel.isReadyToGrabAFilterAtStandby()) {
            throw new RejectedCommandException(name + "can't move a filter to STANDBY because carousel is not ready to grab a filter.");
        }
        goToStandby();
        updateLatchesStateWithSensors();
        publishDataAndNotifyObservers();
        return name + ": " + aFilter.getName() + " is at standby position.";
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read sensors and update latches and trucks state")
    public void updateStateWithSensors() {
        updateLatchesStateWithSensors();
        updateTrucksLocationWithSensors();
        // Data is published before the emptiness check. The trucks are marked empty with no filter
        // only when both latches report NOFILTER; otherwise the existing flags are left unchanged.
        publishData();
        if (getLatchXminus().getPresenceStatus().equals(FcsEnumerations.FilterPresenceStatus.NOFILTER) && getLatchXplus().getPresenceStatus().equals(FcsEnumerations.FilterPresenceStatus.NOFILTER)) {
            setTrucksEmpty(true);
            setFilterOnTrucks(null);
        }
    }

}
