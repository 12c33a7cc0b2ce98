/*
 * Carries one ONLINE clamp's published state: whether its lock and unlock sensors are on, its
 * LockStatus, error flags for each sensor and overall, the current last sent to it, and whether
 * homing is done. Each field is set independently through its setter and starts at false, 0 or
 * null. The class keeps no relation between the sensor flags and lockStatus.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * An ONLINE clamp: its sensors, lock status, the current sent and homing.
 */
public class StatusDataPublishedByAutochangerOnlineClamp implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean lockSensorOn;
    private boolean unlockSensorOn;
    /**
     * Uses the same LockStatus type as the latch and three-clamp snapshots, so one set of values
     * covers both latches and clamps.
     */
    private FcsEnumerations.LockStatus lockStatus;
    private boolean lockSensorInError;
    private boolean unlockSensorInError;
    /**
     * Overall error flag set on its own; it is not computed from lockSensorInError or
     * unlockSensorInError.
     */
    private boolean inError;
    /**
     * Stored as an int in whatever units the caller uses. It keeps its last set value until
     * overwritten, so a snapshot reused across publications repeats an old value unless it is set
     * again.
     */
    private int sentCurrent;
    private boolean homingDone;

    public boolean isLockSensorOn() {
        return lockSensorOn;
    }

    public void setLockSensorOn(boolean lockSensorOn) {
        this.lockSensorOn = lockSensorOn;
    }

    public boolean isUnlockSensorOn() {
        return unlockSensorOn;
    }

    public void setUnlockSensorOn(boolean unlockSensorOn) {
        this.unlockSensorOn = unlockSensorOn;
    }

    public FcsEnumerations.LockStatus getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(FcsEnumerations.LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }

    public boolean isLockSensorInError() {
        return lockSensorInError;
    }

    public void setLockSensorInError(boolean lockSensorInError) {
        this.lockSensorInError = lockSensorInError;
    }

    public boolean isUnlockSensorInError() {
        return unlockSensorInError;
    }

    public void setUnlockSensorInError(boolean unlockSensorInError) {
        this.unlockSensorInError = unlockSensorInError;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    public int getSentCurrent() {
        return sentCurrent;
    }

    public void setSentCurrent(int sentCurrent) {
        this.sentCurrent = sentCurrent;
    }

    public boolean isHomingDone() {
        return homingDone;
    }

    public void setHomingDone(boolean homingDone) {
        this.homingDone = homingDone;
    }

    @Override
    public String toString() {
        // Prints all eight fields in declaration order, showing a null lockStatus as null.
        return "StatusDataPublishedByAutochangerOnlineClamp[" + "lockSensorOn=" + lockSensorOn + ", " + "unlockSensorOn=" + unlockSensorOn + ", " + "lockStatus=" + lockStatus + ", " + "lockSensorInError=" + lockSensorInError + ", " + "unlockSensorInError=" + unlockSensorInError + ", " + "inError=" + inError + ", " + "sentCurrent=" + sentCurrent + ", " + "homingDone=" + homingDone + "]";
    }
}
