// Stand-in for the graphical console host (not available here): one plotted trend.
package org.galvirio.ccs.gconsole.plugins.trending;

/** A channel of a source, as plotted, with its last data. */
public class Trend {

    /** The kinds of data a plot may ask a source for besides the values. */
    public enum Meta {
        MIN, MAX, RMS, WARNING, ALARM
    }

    private final TrendingSource source;
    private final TrendingChannel channel;
    private volatile TrendData data;

    public Trend(TrendingSource source, TrendingChannel channel) {
        this.source = source;
        this.channel = channel;
    }

    public TrendingSource getSource() {
        return source;
    }

    public TrendingChannel getChannel() {
        return channel;
    }

    public TrendData getData() {
        return data;
    }

    /** Asks the source for the range; may take time, so not on the Swing thread. */
    public TrendData refresh(long begin, long end) {
        data = source.get(channel, begin, end, java.util.EnumSet.allOf(Meta.class), data);
        return data;
    }
}
