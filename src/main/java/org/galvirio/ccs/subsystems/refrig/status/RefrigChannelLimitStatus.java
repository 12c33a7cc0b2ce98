package org.galvirio.ccs.subsystems.refrig.status;

import org.galvirio.ccs.bus.Status;

/**
 * A changed limit of a channel: the channel's index, the new limit and its type (0 low, 1 high).
 */
public class RefrigChannelLimitStatus extends Status {

    private static final long serialVersionUID = 1L;

    private final int index;
    private final double value;
    private final int type;

    public RefrigChannelLimitStatus(int index, double value, int type) {
        this.index = index;
        this.value = value;
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public double getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
