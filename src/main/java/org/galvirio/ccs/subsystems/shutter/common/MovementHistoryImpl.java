/*
 * Collects what is known about one movement of a blade set: its index, a status code, start and
 * end times and positions, and two growing lists, the sampled positions and the Hall transitions
 * met on the way. Scalar fields are set one by one as the movement proceeds. The lists are handed
 * out live, so whoever holds one sees later additions. Nothing here orders the calls or checks
 * that the end time follows the start time.
 */
package org.galvirio.ccs.subsystems.shutter.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.subsystems.shutter.interfaces.BladePosition;
import org.galvirio.ccs.subsystems.shutter.interfaces.HallTransition;
import org.galvirio.ccs.subsystems.shutter.interfaces.MovementHistory;

/**
 * The record of one movement of a blade set, filled in by its driver or simulator. The profile and
 * the transitions are the lists the getters give, which the fillers add to.
 */
public class MovementHistoryImpl implements MovementHistory, Serializable {

    private static final long serialVersionUID = 1L;

    private int bladeSetIndex;
    private int status;
    private long startTime;
    private long endTime;
    private float startPosition;
    private float endPosition;
    /**
     * Each instance starts with its own empty lists, so the getters return null only if a setter
     * was given null.
     */
    private List<BladePosition> movementProfile = new ArrayList<>();
    private List<HallTransition> hallTransitions = new ArrayList<>();

    public MovementHistoryImpl() {
    }

    /**
     * Only the index and the start position are set; status, times and end position stay 0 until
     * their setters run.
     */
    public MovementHistoryImpl(int bladeSetIndex, float startPosition) {
        this.bladeSetIndex = bladeSetIndex;
        this.startPosition = startPosition;
    }

    @Override
    public int getBladeSetIndex() {
        return bladeSetIndex;
    }

    public void setBladeSetIndex(int bladeSetIndex) {
        this.bladeSetIndex = bladeSetIndex;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public float getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(float startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public float getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(float endPosition) {
        this.endPosition = endPosition;
    }

    @Override
    public List<BladePosition> getMovementProfile() {
        return movementProfile;
    }

    public void setMovementProfile(List<BladePosition> movementProfile) {
        this.movementProfile = movementProfile;
    }

    @Override
    public List<HallTransition> getHallTransitions() {
        return hallTransitions;
    }

    /**
     * Stores the given list, not a copy, so addHallTransition then appends to the caller's list; a
     * null list makes that call throw NullPointerException.
     */
    public void setHallTransitions(List<HallTransition> hallTransitions) {
        this.hallTransitions = hallTransitions;
    }

    public void addHallTransition(HallTransition transition) {
        hallTransitions.add(transition);
    }
}
