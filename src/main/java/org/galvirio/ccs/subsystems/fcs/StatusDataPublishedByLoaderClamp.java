/*
 * Carries the loader clamp's published state: opened, closed and clamped flags, the current sent,
 * and a position, each set through its own setter. The three state flags are independent booleans,
 * so nothing here stops opened and closed from both being true or both false.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * The loader clamp (hooks): state and the current sent.
 */
public class StatusDataPublishedByLoaderClamp implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean opened;
    private boolean closed;
    private boolean clamped;
    /**
     * Zero until set; it holds whatever was last passed to setSentCurrent.
     */
    private int sentCurrent;
    private int position;

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isClamped() {
        return clamped;
    }

    public void setClamped(boolean clamped) {
        this.clamped = clamped;
    }

    public int getSentCurrent() {
        return sentCurrent;
    }

    public void setSentCurrent(int sentCurrent) {
        this.sentCurrent = sentCurrent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // Prints all five fields in declaration order.
        return "StatusDataPublishedByLoaderClamp[" + "opened=" + opened + ", " + "closed=" + closed + ", " + "clamped=" + clamped + ", " + "sentCurrent=" + sentCurrent + ", " + "position=" + position + "]";
    }
}
