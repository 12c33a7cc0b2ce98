// Stand-in for the graphical console host (not available here): the data of a trend over a time range.
package org.galvirio.ccs.gconsole.plugins.trending;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Series of a channel over a time range: "value" and, where the source has them, "min", "max",
 * "rms" and limits ("warningLow"...), each with its own times in milliseconds.
 */
public class TrendData {

    private final Map<String, long[]> times;
    private final Map<String, double[]> values;
    private final long[] timeRange;

    public TrendData(Map<String, long[]> times, Map<String, double[]> values, long[] timeRange) {
        this.times = times;
        this.values = values;
        this.timeRange = timeRange;
    }

    public Set<String> getKeys() {
        return values == null ? Collections.emptySet() : values.keySet();
    }

    /** The times of a series; null for a series that goes with the values' times. */
    public long[] getTimes(String key) {
        return times.get(key);
    }

    public double[] getValues(String key) {
        return values.get(key);
    }

    /** The range asked for: begin and end, in milliseconds. */
    public long[] getTimeRange() {
        return timeRange;
    }
}
