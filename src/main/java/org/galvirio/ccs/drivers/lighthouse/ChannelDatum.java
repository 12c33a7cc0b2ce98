/*
 * Pairs a data channel with one value; toString prints the channel name, the value and the channel
 * units, separated by spaces.
 */
package org.galvirio.ccs.drivers.lighthouse;

import java.io.Serializable;

/**
 * The value of one channel in a data record.
 */
public final class ChannelDatum implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must not be null, because toString dereferences it.
     */
    private final DataChannel channel;
    private final double value;

    public ChannelDatum(DataChannel channel, double value) {
        this.channel = channel;
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", channel.getName(), value, channel.getUnits());
    }
}
