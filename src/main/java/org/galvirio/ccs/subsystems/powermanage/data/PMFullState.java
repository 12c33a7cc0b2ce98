/*
 * Collects channels in the order they are added, plus one state that setPMState replaces; toString
 * writes one line per channel, then the state.
 */
package org.galvirio.ccs.subsystems.powermanage.data;

import java.io.Serializable;
import java.util.ArrayList;

/** The channels of the power-management test stand, in order, and its state. */
public class PMFullState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<PMChannel> channels = new ArrayList<>();
    private PMState pmState;

    public void addChannel(PMChannel channel) {
        channels.add(channel);
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this object's
     * channels.
     */
    public ArrayList<PMChannel> getChannelArray() {
        return channels;
    }

    public void setPMState(PMState pmState) {
        this.pmState = pmState;
    }

    public PMState getPMState() {
        return pmState;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (PMChannel c : channels) {
            b.append(c).append('\n');
        }
        // With no state set, the text ends with "null" after the last channel line.
        return b.append(pmState).toString();
    }
}
