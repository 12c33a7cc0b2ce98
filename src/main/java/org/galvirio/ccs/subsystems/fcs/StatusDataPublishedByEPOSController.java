/*
 * Extends the hardware snapshot with an EPOS controller's fault data and its motion readings. The
 * five error fields are final and fixed by the constructor, so a new object is needed whenever the
 * fault picture changes. Mode, state, currents, position, velocity, following error and the three
 * profile values are mutable and filled in through setters after construction. It adds no
 * toString, so printing it gives only the parent's booted and initialized flags under this class's
 * simple name.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposMode;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposState;

/**
 * Status of an EPOS controller, published on the status bus.
 */
public class StatusDataPublishedByEPOSController extends StatusDataPublishedByHardware {

    private static final long serialVersionUID = 1L;

    /**
     * Set once along with the other error fields; none of the five has a setter.
     */
    private final boolean inError;
    /**
     * Kept as text exactly as passed in; nothing here parses it.
     */
    private final String errorRegister;
    private final int errorHistoryNB;
    private final int lastErrorCode;
    private final String lastErrorName;
    /**
     * Null until setMode is called, and state likewise, because the constructor sets neither.
     */
    private EposMode mode;
    private EposState state;
    /**
     * This and averageCurrent are two separate ints that the caller fills; nothing here averages
     * the current.
     */
    private int current;
    private int averageCurrent;
    private int position;
    private int velocity;
    private int followingError;
    /**
     * The three profile values are longs, while position and velocity are ints, so only the
     * profile fields can hold values above 2147483647.
     */
    private long profileVelocity;
    private long profileAcceleration;
    private long profileDeceleration;

    public StatusDataPublishedByEPOSController(boolean booted, boolean initialized, boolean inError, String errorRegister,
            int errorHistoryNB, int lastErrorCode, String lastErrorName) {
        // The booted and initialized flags go to the parent, which holds them; only the five error
        // values are kept here.
        super(booted, initialized);
        this.inError = inError;
        this.errorRegister = errorRegister;
        this.errorHistoryNB = errorHistoryNB;
        this.lastErrorCode = lastErrorCode;
        this.lastErrorName = lastErrorName;
    }

    public boolean isInError() {
        return inError;
    }

    public String getErrorRegister() {
        return errorRegister;
    }

    public int getErrorHistoryNB() {
        return errorHistoryNB;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public String getLastErrorName() {
        return lastErrorName;
    }

    public EposMode getMode() {
        return mode;
    }

    public void setMode(EposMode mode) {
        this.mode = mode;
    }

    public EposState getState() {
        return state;
    }

    public void setState(EposState state) {
        this.state = state;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getAverageCurrent() {
        return averageCurrent;
    }

    public void setAverageCurrent(int averageCurrent) {
        this.averageCurrent = averageCurrent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getVelocity() {
        return velocity;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    public int getFollowingError() {
        return followingError;
    }

    public void setFollowingError(int followingError) {
        this.followingError = followingError;
    }

    public long getProfileVelocity() {
        return profileVelocity;
    }

    public void setProfileVelocity(long profileVelocity) {
        this.profileVelocity = profileVelocity;
    }

    public long getProfileAcceleration() {
        return profileAcceleration;
    }

    public void setProfileAcceleration(long profileAcceleration) {
        this.profileAcceleration = profileAcceleration;
    }

    public long getProfileDeceleration() {
        return profileDeceleration;
    }

    public void setProfileDeceleration(long profileDeceleration) {
        this.profileDeceleration = profileDeceleration;
    }
}
