package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;

/**
 * Defines the interface for all type of Motor except for the states of the
 * EngineState.
 *
 * No longer used but kept in order to remember the design pattern.
 */
@Deprecated
public interface Motor {

    /**
     * Returns the name of this motor.
     *
     * @return name of this motor
     */
    public abstract String getName();

    /**
     * Moves the engine given distance in the given direction.
     *
     * @param distance of displacement desired
     * @param rw direction of the rotation of the motor
     */
    public abstract void move(double distance, FcsEnumerations.RunningWay rw);

    /**
     * Takes a target position and no direction, unlike move(distance, rw), which takes a distance
     * and a running way.
     */
    public abstract void move(double targetPosition);

    /**
     * Stops the engine. The stop of the Engine is controlled by the EngineState
     */
    public abstract void stop();

    /**
     * Returns the serialNumber of this Engine.
     *
     * @return the serialNumber of this Engine
     */
    public abstract String getSerialNumber();

    /**
     * Sets the serialNumber of this Engine.
     *
     * @param serialNumber which is this Engine
     */
    public abstract void setSerialNumber(String serialNumber);

    /**
     * Returns the maximal speed of the Engine.
     *
     * @return the maximal speed of the Engine.
     */
    public abstract double getMaximalVelocity();

    /**
     * Sets the maximal speed of this Engine to given value
     *
     * @param maximalVelocity of this Engine
     */
    public abstract void setMaximalVelocity(double maximalVelocity);

    public abstract double getNominalVelocity();

    public abstract void setNominalVelocity(double nominalSpeed);

    /**
     * Read together with getMinimalPosition and getMaximalPosition, which bound the range the
     * motor may take.
     */
    public abstract double getPosition();

    /**
     * State of the Motor
     *
     * @param state
     */
    public abstract void setEngineState(EngineState state);

    public abstract EngineState getEngineState();

    /**
     * The time is a long and is stored alongside the EngineState, so it should be set each time
     * setEngineState changes the state.
     */
    public abstract void setStateChangeTime(long time);

    public abstract long getStateChangeTime();

    public abstract void setPeriod(double period);

    public abstract double getPeriod();

    /**
     * Defines the Required final position after calling the move method.
     *
     * @return the required position of the Motor
     */
    public abstract double getRequiredPosition();

    /**
     * The position that move should end at, read back through getRequiredPosition.
     */
    public abstract void setRequiredPosition(double requiredPosition);

    public abstract double getMinimalPosition();

    public abstract void setMinimalPosition(double minimalPosition);

    public abstract double getMaximalPosition();

    public abstract void setMaximalPosition(double maximalPosition);

    /**
     * Advances the position by the displacement covered in deltaTime;
     * EngineState.computeDisplacement supplies that displacement.
     */
    public abstract void incrementPosition(double deltaTime);
}
