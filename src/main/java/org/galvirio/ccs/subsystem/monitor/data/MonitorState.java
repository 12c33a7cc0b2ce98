package org.galvirio.ccs.subsystem.monitor.data;

import java.io.Serializable;
import java.util.BitSet;

/**
 * The state of a monitor's channels, one bit a channel (by channel id): those within their
 * limits, those whose device is online, and those whose low or high limit was changed.
 */
public class MonitorState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BitSet goodChans;
    private final BitSet onlineChans;
    private final BitSet lowLimitChange;
    private final BitSet highLimitChange;

    /** Keeps copies of the sets, so that the state stays as it was when made. */
    public MonitorState(BitSet goodChans, BitSet onlineChans, BitSet lowLimitChange, BitSet highLimitChange) {
        this.goodChans = (BitSet) goodChans.clone();
        this.onlineChans = (BitSet) onlineChans.clone();
        this.lowLimitChange = (BitSet) lowLimitChange.clone();
        this.highLimitChange = (BitSet) highLimitChange.clone();
    }

    public BitSet getGoodChans() {
        return goodChans;
    }

    public BitSet getOnlineChans() {
        return onlineChans;
    }

    public BitSet getLowLimitChange() {
        return lowLimitChange;
    }

    public BitSet getHighLimitChange() {
        return highLimitChange;
    }

    @Override
    public String toString() {
        return "good " + goodChans + " online " + onlineChans + " low limit changed " + lowLimitChange
                + " high limit changed " + highLimitChange;
    }
}
