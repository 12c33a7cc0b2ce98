/*
 * Holds one sample as three independent fields, a time, a position and a relative position, each
 * written by its own setter and read through the BladePosition getters; no check links the two
 * positions.
 */
package org.galvirio.ccs.subsystems.shutter.common;

import java.io.Serializable;

import org.galvirio.ccs.subsystems.shutter.interfaces.BladePosition;

/**
 * A position of a blade set at a time, as a driver or simulator measured it.
 */
public class BladePositionImpl implements BladePosition, Serializable {

    /**
     * A fixed id keeps serialized samples readable while these fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private long time;
    private float position;
    private float relPosition;

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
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
