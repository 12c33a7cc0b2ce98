package org.galvirio.ccs.subsystem.monitor.data;

import java.io.Serializable;
import java.util.BitSet;

/**
 * The state of the (older) monitor's channels, one bit per channel in channel order: within
 * limits, on line, and low or high limit changed since configured.
 */
public class MonitorState implements Serializable {

    private static final long serialVersionUID = 1L;
    private final BitSet goodChans;
    private final BitSet onlineChans;
    private final BitSet lowLimitChange;
    private final BitSet highLimitChange;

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
}
