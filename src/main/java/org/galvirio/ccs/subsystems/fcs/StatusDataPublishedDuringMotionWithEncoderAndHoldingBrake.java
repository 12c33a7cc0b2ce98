/*
 * Carries the readings published while a controller with an encoder and holding brakes moves:
 * current, average current, velocity, following error, position, and the brake flag, each set
 * independently through its setter. It has no toString and no constructor arguments, so every
 * field starts at 0 or false.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * What a controller with an encoder and holding brakes publishes while it moves.
 */
public class StatusDataPublishedDuringMotionWithEncoderAndHoldingBrake implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The same five int readings as in the EPOS controller snapshot, here without its error and
     * profile fields.
     */
    private int current;
    private int averageCurrent;
    private int velocity;
    private int followingError;
    private int position;
    /**
     * A single flag for all brakes; the class has no per-brake value.
     */
    private boolean holdingBrakes;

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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isHoldingBrakes() {
        return holdingBrakes;
    }

    public void setHoldingBrakes(boolean holdingBrakes) {
        this.holdingBrakes = holdingBrakes;
    }
}
