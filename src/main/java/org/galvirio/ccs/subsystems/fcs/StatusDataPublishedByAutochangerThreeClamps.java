/*
 * Summarises the three ONLINE clamps as one snapshot: a single LockStatus for the group, the
 * strain in processed and raw form, and a homing flag, each set independently through its setter.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * The three ONLINE clamps together: lock status, strain and homing.
 */
public class StatusDataPublishedByAutochangerThreeClamps implements Serializable {

    private static final long serialVersionUID = 1L;

    private FcsEnumerations.LockStatus lockStatus;
    /**
     * Held as a short, so a caller with a wider value must cast it first, and values outside
     * -32768 to 32767 wrap when cast.
     */
    private short onlineClampStrain;
    /**
     * The raw reading kept beside the processed onlineClampStrain; nothing here relates the two.
     */
    private short onlineClampRawStrain;
    private boolean homingDone;

    public FcsEnumerations.LockStatus getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(FcsEnumerations.LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }

    public short getOnlineClampStrain() {
        return onlineClampStrain;
    }

    public void setOnlineClampStrain(short onlineClampStrain) {
        this.onlineClampStrain = onlineClampStrain;
    }

    public short getOnlineClampRawStrain() {
        return onlineClampRawStrain;
    }

    public void setOnlineClampRawStrain(short onlineClampRawStrain) {
        this.onlineClampRawStrain = onlineClampRawStrain;
    }

    public boolean isHomingDone() {
        return homingDone;
    }

    public void setHomingDone(boolean homingDone) {
        this.homingDone = homingDone;
    }

    @Override
    public String toString() {
        // Prints the four fields in order, with the shorts as plain decimal numbers.
        return "StatusDataPublishedByAutochangerThreeClamps[" + "lockStatus=" + lockStatus + ", " + "onlineClampStrain=" + onlineClampStrain + ", " + "onlineClampRawStrain=" + onlineClampRawStrain + ", " + "homingDone=" + homingDone + "]";
    }
}
