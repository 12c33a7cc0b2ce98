/*
 * Records one Hall sensor transition as six plain fields: when it happened, which sensor, whether
 * it went open, whether the motion was reverse, and the absolute and relative positions at that
 * moment. An instance is built either all at once or empty and then filled by setters, and is read
 * through the HallTransition getters.
 */
package org.galvirio.ccs.subsystems.shutter.common;

import java.io.Serializable;

import org.galvirio.ccs.subsystems.shutter.interfaces.HallTransition;

/**
 * A Hall sensor transition seen during a movement.
 */
public class HallTransitionImpl implements HallTransition, Serializable {

    private static final long serialVersionUID = 1L;

    private long transitionTime;
    private int sensorId;
    /**
     * open and reverse are separate flags, and any combination of the two can be stored.
     */
    private boolean open;
    private boolean reverse;
    private float position;
    private float relPosition;

    /**
     * Leaves every field at its default, 0 or false, until the setters fill it.
     */
    public HallTransitionImpl() {
    }

    /**
     * Arguments follow the field order, and no value is checked.
     */
    public HallTransitionImpl(long transitionTime, int sensorId, boolean open, boolean reverse, float position, float relPosition) {
        this.transitionTime = transitionTime;
        this.sensorId = sensorId;
        this.open = open;
        this.reverse = reverse;
        this.position = position;
        this.relPosition = relPosition;
    }

    @Override
    public long getTransitionTime() {
        return transitionTime;
    }

    public void setTransitionTime(long transitionTime) {
        this.transitionTime = transitionTime;
    }

    @Override
    public int getSensorId() {
        return sensorId;
    }

    public void setSensorId(int sensorId) {
        this.sensorId = sensorId;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    @Override
    public float getRelPosition() {
        return relPosition;
    }

    public void setRelPosition(float relPosition) {
        this.relPosition = relPosition;
    }
}
