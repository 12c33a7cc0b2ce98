/*
 * Carries the loader carrier's published state: an int position, three location flags and a homing
 * flag, each set independently through its setter. The class does not keep the location flags
 * mutually exclusive, so more than one may be true at once.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * The loader carrier: position and location.
 */
public class StatusDataPublishedByLoaderCarrier implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until set, which looks the same as a carrier really at position 0; setting homingDone
     * does not change it.
     */
    private int position;
    private boolean atHandoff;
    private boolean atStorage;
    private boolean atEngaged;
    private boolean homingDone;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isAtHandoff() {
        return atHandoff;
    }

    public void setAtHandoff(boolean atHandoff) {
        this.atHandoff = atHandoff;
    }

    public boolean isAtStorage() {
        return atStorage;
    }

    public void setAtStorage(boolean atStorage) {
        this.atStorage = atStorage;
    }

    public boolean isAtEngaged() {
        return atEngaged;
    }

    public void setAtEngaged(boolean atEngaged) {
        this.atEngaged = atEngaged;
    }

    public boolean isHomingDone() {
        return homingDone;
    }

    public void setHomingDone(boolean homingDone) {
        this.homingDone = homingDone;
    }

    @Override
    public String toString() {
        // Prints all five fields in declaration order.
        return "StatusDataPublishedByLoaderCarrier[" + "position=" + position + ", " + "atHandoff=" + atHandoff + ", " + "atStorage=" + atStorage + ", " + "atEngaged=" + atEngaged + ", " + "homingDone=" + homingDone + "]";
    }
}
