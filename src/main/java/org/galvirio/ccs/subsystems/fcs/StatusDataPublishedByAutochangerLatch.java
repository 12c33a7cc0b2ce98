/*
 * Carries one latch's published state: the raw values of its lock, unlock and filter presence
 * sensors, a LockStatus, and separate error flags for the controller, for each sensor group and
 * for the latch as a whole. Every field is a plain mutable value filled by its setter. No method
 * here derives one field from another, so lockStatus and the sensor values can disagree unless the
 * caller keeps them in step.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;

/**
 * What an autochanger latch publishes: its sensors, its lock status and its controller's fault.
 */
public class StatusDataPublishedByAutochangerLatch implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identifies which latch this is and is printed first by toString; it stays null, printed as
     * "null", until setName is called.
     */
    private String name;
    private boolean lockSensorValue;
    private boolean unlockSensorValue;
    private boolean filterPresenceSensorValue;
    /**
     * Null until set, in which case toString prints "null" in its place.
     */
    private LockStatus lockStatus;
    private boolean controllerInFault;
    private boolean lockSensorsInError;
    private boolean unlockSensorsInError;
    private boolean filterEngagedSensorsInError;
    /**
     * An overall error flag set independently of the three per-group sensor flags and
     * controllerInFault; nothing here computes it from them.
     */
    private boolean inError;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getLockSensorValue() {
        return lockSensorValue;
    }

    public void setLockSensorValue(boolean value) {
        this.lockSensorValue = value;
    }

    public boolean getUnlockSensorValue() {
        return unlockSensorValue;
    }

    public void setUnlockSensorValue(boolean value) {
        this.unlockSensorValue = value;
    }

    public boolean getFilterPresenceSensorValue() {
        return filterPresenceSensorValue;
    }

    public void setFilterPresenceSensorValue(boolean value) {
        this.filterPresenceSensorValue = value;
    }

    public LockStatus getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }

    public boolean isControllerInFault() {
        return controllerInFault;
    }

    public void setControllerInFault(boolean controllerInFault) {
        this.controllerInFault = controllerInFault;
    }

    public boolean isLockSensorsInError() {
        return lockSensorsInError;
    }

    public void setLockSensorsInError(boolean inError) {
        this.lockSensorsInError = inError;
    }

    public boolean isUnlockSensorsInError() {
        return unlockSensorsInError;
    }

    public void setUnlockSensorsInError(boolean inError) {
        this.unlockSensorsInError = inError;
    }

    public boolean isFilterEngagedSensorsInError() {
        return filterEngagedSensorsInError;
    }

    public void setFilterEngagedSensorsInError(boolean inError) {
        this.filterEngagedSensorsInError = inError;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    @Override
    public String toString() {
        // Prints a short form that leaves out every error flag and controllerInFault; for name L,
        // status S and sensors true, false, true it gives "L S lock=true unlock=false
        // filter=true".
        return name + " " + lockStatus + " lock=" + lockSensorValue + " unlock=" + unlockSensorValue + " filter=" + filterPresenceSensorValue;
    }
}
