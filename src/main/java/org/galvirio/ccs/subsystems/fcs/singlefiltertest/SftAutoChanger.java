/*
 * Drives the autochanger trucks of the single-filter test bench with a timed motor. Each move
 * switches the motor on for a fixed time, switches it off, then reads the rail sensors to decide
 * success. goToStandback and goToStandby first check motion preconditions and the current
 * location. When starting from the opposite end, they first push the trucks toward that end for a
 * short settling wait. moveFilterToStandback and moveFilterToStandby add filter and carousel
 * checks around these moves, then refresh the latches and publish.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.Filter;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/*
 * Filter change test bench model
 */
public class SftAutoChanger extends BasicAutoChanger {

    /**
     * The same motor serves both directions. isMovingToStandback and isMovingToStandby come from
     * it, not from the rail sensors.
     */
    protected SftTruckMotor sftTrucksMotor;
    /**
     * Times are in milliseconds: 2000 ms of settling push at the starting end, then 10000 ms of
     * travel each way. Success is judged only by the sensors read after the travel.
     */
    private final long timeToConfortAPosition = 2000;
    private final long timeToGoToStandby = 10000;
    private final long timeToGoToStandback = 10000;

    public SftAutoChanger(SftFilterLatch latchXminus, SftFilterLatch latchXplus, TruckModule truckXminus, TruckModule truckXplus, String railsSensorsDIOName, String filterSensorsDIOName, SftTruckMotor sftTrucksMotor) {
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

    @Override
    public boolean isMovingToStandback() {
        return sftTrucksMotor.isMovingToStandback();
    }

    @Override
    public boolean isMovingToStandby() {
        return sftTrucksMotor.isMovingToStandby();
    }

    @Override
    public boolean isMoving() {
        // True while the motor reports motion in either direction.
        return isMovingToStandback() || isMovingToStandby();
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Go to STANDBACK")
    @Override
    public String goToStandback() {
        checkPreConditionsForTrucksMotion();
        updateTrucksLocationWithSensors();
        // An UNKNOWN location is not rejected here, unlike in goToStandby, so trucks between the
        // two ends travel straight to standback.
        if (isAtStandback()) {
            return this.name + " trucks already at standback location";
        }

        if (getTrucksLocation().equals(FcsEnumerations.AutoChangerTrucksLocation.ERROR)) {
            FCSLOG.error(this.name + " Cannot execute goToStandback : ERROR in reading rails sensors");
            throw new RejectedCommandException(this.name + " Cannot execute goToStandback : ERROR in reading rails sensors.");
        }

        if (isAtStandby()) {
            // The carousel is only queried when the trucks carry a filter with the latches LOCKED.
            // If the carousel also holds that filter at standby, the move is refused before the
            // motor starts.
            if (!isTrucksEmpty() && getLatchesState() == FcsEnumerations.LockStatus.LOCKED) {
                carousel.updateStateWithSensors();
                if (carousel.isHoldingFilterAtStandby()) {
                    throw new RejectedCommandException(this.name + " can't move filter to standback because the carousel is holding the filter at standby.");
                }
            }
            FCSLOG.debug(this.name + ": The position is being conforted");
            // The motor goes from this standby push straight to the standback travel below, with
            // no off in between.
            sftTrucksMotor.moveToStandby();
            try {
                Thread.sleep(timeToConfortAPosition); //comfortable position
            } catch (InterruptedException ex) {
                // An interrupt ends the wait and is kept, so the travel below stops the motor.
                FCSLOG.debug(ex);
                Thread.currentThread().interrupt();
            }
        }

        FCSLOG.info(this.name + " IS GOING TO STANDBACK POSITION");
        sftTrucksMotor.moveToStandback();
        try {
            Thread.sleep(timeToGoToStandback);
        } catch (InterruptedException ex) {
            FCSLOG.debug(ex);
            // On interrupt, the motor is switched off and the interrupt flag restored before the
            // FailedCommandException leaves the method.
            sftTrucksMotor.off();
            Thread.currentThread().interrupt();
            throw new FailedCommandException(this.name + " interrupted while going to STANDBACK POSITION");
        }

        // Success depends only on a fresh sensor read after the fixed wait. Trucks that stopped
        // short give FailedCommandException.
        sftTrucksMotor.off();
        updateTrucksLocationWithSensors();
        if (isAtStandback()) {
            FCSLOG.debug("====> " + name + "  IS AT STANDBACK POSITION");
            return this.name + " IS AT STANDBACK POSITION";
        } else {
            throw new FailedCommandException(this.name + "could not go to STANDBACK POSITION");
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Go to STANDBY.")
    @Override
    public String goToStandby() {
        checkPreConditionsForTrucksMotion();
        updateTrucksLocationWithSensors();

        if (isAtStandby()) {
            return this.name + "trucks already at standby position";
        }

        // Here UNKNOWN, meaning trucks between the two ends, is rejected before any motion.
        if (getTrucksLocation().equals(FcsEnumerations.AutoChangerTrucksLocation.UNKNOWN)) {
            FCSLOG.error(this.name + " Cannot execute goToStandby : Trucks are between standback and standby location.");
            throw new RejectedCommandException(this.name + " Cannot execute goToStandby : Trucks are between standback and standby location.");
        }

        if (getTrucksLocation().equals(FcsEnumerations.AutoChangerTrucksLocation.ERROR)) {
            FCSLOG.error(this.name + " Cannot execute goToStandby : ERROR in reading rails sensors");
            throw new RejectedCommandException(this.name + " Cannot execute goToStandby : ERROR in reading rails sensors.");
        }

        if (isAtStandback()) {
            sftTrucksMotor.moveToStandback();
            try {
                FCSLOG.debug(this.name + ": Waiting for the position to be conforted");
                // If this wait is interrupted, the flag is restored. The next sleep then throws at
                // once, and the motor is switched off with a FailedCommandException.
                Thread.sleep(timeToConfortAPosition);
            } catch (InterruptedException ex) {
                FCSLOG.error(ex);
                Thread.currentThread().interrupt();
            }
        }

        FCSLOG.info(this.name + " IS GOING TO STANDBY POSITION");
        sftTrucksMotor.moveToStandby();
        try {
            FCSLOG.debug(this.name + ": Waiting for the trucks to go to STANDBY");
            Thread.sleep(timeToGoToStandby);
        } catch (InterruptedException ex) {
            FCSLOG.error(ex);
            sftTrucksMotor.off();
            Thread.currentThread().interrupt();
            throw new FailedCommandException(this.name + " interrupted while going to STANDBY POSITION");
        }

        sftTrucksMotor.off();
        updateTrucksLocationWithSensors();
        if (isAtStandby()) {
            FCSLOG.debug("====> " + name + "  IS AT STANDBY POSITION");
            return this.name + " IS AT STANDBY POSITION";
        } else {
            throw new FailedCommandException(this.name + " could not go to STANDBY POSITION");
        }

    }

    @Override
    public String moveFilterToStandback(Filter aFilter) {
        // Only checks that the trucks are not empty; aFilter is used just for the returned
        // message. goToStandback does its own carousel check.
        if (isTrucksEmpty()) {
            throw new RejectedCommandException(this.name + " unable to moveFilterToStandback: Autochanger is empty");
        }
        goToStandback();
        updateLatchesStateWithSensors();
        publishDataAndNotifyObservers();
        return this.name + ": " + aFilter.getName() + " is at standback position.";
    }

    @Override
    public String moveFilterToStandby(Filter aFilter) {
        if (isTrucksEmpty()) {
            throw new RejectedCommandException(this.name + "/moveFilterToStandby: Autochanger is empty");
        }

        carousel.updateStateWithSensors();
        // Moving to standby is refused unless the carousel, after a fresh sensor read, reports it
        // is ready to grab a filter.
        if (!carousel.isReadyToGrabAFilterAtStandby()) {
            throw new RejectedCommandException(this.name + "can't move a filter to STANDBY because carousel is not ready to grab a filter.");
        }

        goToStandby();
        updateLatchesStateWithSensors();
        publishDataAndNotifyObservers();
        return this.name + ": " + aFilter.getName() + " is at standby position.";
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read sensors and update latches and trucks state")
    @Override
    public void updateStateWithSensors() {
        updateLatchesStateWithSensors();
        updateTrucksLocationWithSensors();
        publishData();

        // Trucks are marked empty and the filter on them is cleared only when both latches report
        // NOFILTER. This method never marks them non-empty.
        if (getLatchXminus().getPresenceStatus().equals(FcsEnumerations.FilterPresenceStatus.NOFILTER) && getLatchXplus().getPresenceStatus().equals(FcsEnumerations.FilterPresenceStatus.NOFILTER)) {
            setTrucksEmpty(true);
            setFilterOnTrucks(null);
        }
    }

    @Override
    public void quickStopAction(FcsEnumerations.MobileItemAction action, long delay) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isNotHoldingFilter() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getFilterID() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
