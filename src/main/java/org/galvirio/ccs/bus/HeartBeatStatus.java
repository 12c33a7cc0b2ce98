package org.galvirio.ccs.bus;

import java.io.Serializable;

/**
 * The status an agent sends at its broadcast period to tell it is alive, with what it tells
 * of itself (its distribution).
 */
public class HeartBeatStatus extends Status {

    private static final long serialVersionUID = 1L;

    private final int statusBroadcastPeriod;
    private final Serializable distributionInfo;

    /** @param statusBroadcastPeriod the period of the heartbeats, in seconds */
    public HeartBeatStatus(int statusBroadcastPeriod, Serializable distributionInfo) {
        this.statusBroadcastPeriod = statusBroadcastPeriod;
        this.distributionInfo = distributionInfo;
    }

    public int getStatusBroadcastPeriod() {
        return statusBroadcastPeriod;
    }

    public Serializable getDistributionInfo() {
        return distributionInfo;
    }
}
