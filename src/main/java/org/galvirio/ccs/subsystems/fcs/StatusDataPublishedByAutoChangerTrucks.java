/*
 * Holds one snapshot of the autochanger trucks as plain mutable fields that a publisher fills
 * through the setters and readers get back through the getters. It is Serializable, so the whole
 * snapshot travels as one object. The three location flags are independent booleans, so the class
 * itself does not stop more than one, or none, from being true.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * The autochanger trucks: positions of the driver and the follower, homing and location.
 */
public class StatusDataPublishedByAutoChangerTrucks implements Serializable {

    /**
     * Fixed explicitly, so the serialization identity does not depend on the default that Java
     * computes from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Zero until setDriverPosition is called, as are every int and boolean here; the units are
     * whatever the caller supplies.
     */
    private int driverPosition;
    private int followerPosition;
    private boolean homingDone;
    private boolean atHandoff;
    private boolean atOnline;
    private boolean atStandby;
    private boolean inError;

    public int getDriverPosition() {
        return driverPosition;
    }

    public void setDriverPosition(int driverPosition) {
        this.driverPosition = driverPosition;
    }

    public int getFollowerPosition() {
        return followerPosition;
    }

    public void setFollowerPosition(int followerPosition) {
        this.followerPosition = followerPosition;
    }

    public boolean isHomingDone() {
        return homingDone;
    }

    public void setHomingDone(boolean homingDone) {
        this.homingDone = homingDone;
    }

    public boolean isAtHandoff() {
        return atHandoff;
    }

    public void setAtHandoff(boolean atHandoff) {
        this.atHandoff = atHandoff;
    }

    public boolean isAtOnline() {
        return atOnline;
    }

    public void setAtOnline(boolean atOnline) {
        this.atOnline = atOnline;
    }

    public boolean isAtStandby() {
        return atStandby;
    }

    public void setAtStandby(boolean atStandby) {
        this.atStandby = atStandby;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    @Override
    public String toString() {
        // Lists all seven fields in declaration order, so a fresh object prints driverPosition=0
        // and every flag as false.
        return "StatusDataPublishedByAutoChangerTrucks[" + "driverPosition=" + driverPosition + ", " + "followerPosition=" + followerPosition + ", " + "homingDone=" + homingDone + ", " + "atHandoff=" + atHandoff + ", " + "atOnline=" + atOnline + ", " + "atStandby=" + atStandby + ", " + "inError=" + inError + "]";
    }
}
