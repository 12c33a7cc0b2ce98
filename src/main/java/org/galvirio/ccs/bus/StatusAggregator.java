package org.galvirio.ccs.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Aggregates statuses from the statuses attributes.
 *
 */
public class StatusAggregator implements KeyValueStatusListener {

    /**
     * Keyed by the full name "source/key". Pattern configs are copied here on first match by
     * getConfig.
     */
    Map<String, StatusAggregateConfig> config = new ConcurrentHashMap<>(); // defines the statuses to keep a history for. 
    /**
     * Keyed by the pattern text, so registering the same pattern again replaces its settings.
     */
    Map<String, StatusAggregateConfig> patternConfig = new ConcurrentHashMap<>();
    /**
     * Each queue is also the lock for the matching stats entry.
     */
    Map<String, java.util.concurrent.ConcurrentLinkedQueue<TimedValue>> history = new ConcurrentHashMap<>();
    Map<String, TimedValue> last = new ConcurrentHashMap<>(); // the most recent status
    Map<String, TimedValueStats> stats = new ConcurrentHashMap<>();
    List<Pattern> patterns = new ArrayList<>();

    private final Logger log = Logger.getLogger("org.galvirio.ccs.bus");

    public StatusAggregator() {

    }

    /**
     * Configure Aggregation for a given status name.
     *
     * @param key name of a status to keep a history for.
     * @param historyDuration depth of the history (in ms). 0 = no history, 1 =
     * history of current scope, more = ok. Infinity is easily : Integer.MAX. If
     * the value is < 0 then no History will be kept, only the last value.
     * @param aggregateWindow time depth on which to perform the aggregation (ms)
     * if < 0 then no such statistical aggregation done
     *
     */
    public void setAggregate(String key, int historyDuration, int aggregateWindow) {
        // key must be "source/key" to match incoming statuses. With both values at most 0, no
        // queue is made here.
        config.put(key, new StatusAggregateConfig(key, historyDuration, aggregateWindow));
        if ((historyDuration) > 0 || (aggregateWindow > 0)) {
            history.put(key, new ConcurrentLinkedQueue<TimedValue>());
        }
        if ((aggregateWindow) > 0) {
            stats.put(key, new TimedValueStats());
        }
    }

    /**
     * Configure Aggregation for statuses whose names belongs to regexp
     * <code>pattern</code>
     *
     * @param pattern a String representing a pattern of status names to keep a
     * history for.
     * @param historyDuration depth of the history (in ms). 0 = no history, 1 =
     * history of current scope, more = ok. Use Integer.MAX for infinity.
     * @param aggregateWindow time depth on which to perform the aggregation (ms)
     * if < 0 then no such statistical aggregation done
     *
     */
    public void setAggregatePattern(final String pattern, int historyDuration, int aggregateWindow) {
        // Pattern.compile throws PatternSyntaxException for an invalid expression.
        setAggregatePattern(Pattern.compile(pattern), historyDuration, aggregateWindow);
    }

    /**
     * Configure Aggregation for statuses whose names belongs to regexp
     * <code>pattern</code>
     *
     * @param pattern a compiled pattern of status names to keep a history for.
     * @param historyDuration depth of the history (in ms). 0 = no history, 1 =
     * history of current scope, more = ok. Use Integer.MAX for infinity.
     * @param aggregateWindow
     *
     */
    public void setAggregatePattern(final Pattern pattern, int historyDuration, int aggregateWindow) {
        StatusAggregateConfig c = new StatusAggregateConfig(pattern, historyDuration, aggregateWindow);
        // Used only for names with no exact config. The whole "source/key" must match.
        patternConfig.put(c.name, c);
    }

    /**
     * Clears aggregation on the status
     *
     * @param key name of status to clear aggregation for.
     */
    public void clearAggregate(String key) {
        // Removes the exact config only. If a pattern still matches, the next status recreates it.
        config.remove(key);
        history.remove(key);
        stats.remove(key);
        last.remove(key);
    }

    /**
     * Retrieves the configuration for this status name; creates it if required
     * (from the pattern configurations).
     *
     * @param statusName
     * @return
     */
    protected StatusAggregateConfig getConfig(String statusName) {
        StatusAggregateConfig c = config.get(statusName);
        if (c != null) {
            return c;
        }
        // search a matching pattern
        for (Map.Entry<String, StatusAggregateConfig> e : patternConfig.entrySet()) {
            c = e.getValue();
            if (c.pattern.matcher(statusName).matches()) {
                // match found : create the status specific config; use the data from the pattern config.
                c = new StatusAggregateConfig(statusName, c.historyDuration, c.aggregateWindow);
                config.put(statusName, c);
                if ((c.historyDuration) > 0 || (c.aggregateWindow > 0)) {
                    history.put(statusName, new ConcurrentLinkedQueue<TimedValue>());
                }
                if ((c.aggregateWindow) > 0) {
                    stats.put(statusName, new TimedValueStats());
                }
                return c;
            }
        }
        return null;
    }

    @Override
    public void onKeyValueStatusDecomposition(String source, long setID, String key, Object value, int i) {
        log.debug("SA from " + source + " : " + key + "  > " + value);
        // For example, source "a" and key "t" give "a/t".
        final String k = source + '/' + key;
        StatusAggregateConfig c = getConfig(k);
        if (c == null) {
            // this status is not to be aggregated.
            return;
        }
        log.debug("SA get " + k + " " + value);

        // The last value is kept for every configured status, even when no history is kept.
        last.put(k, new TimedValue(k, setID, value));

        // keep value for history duration
        int kept = (c.historyDuration > c.aggregateWindow) ? c.historyDuration : c.aggregateWindow;
        // Both spans negative: only the last value is kept.
        if (kept < 0) {
            return;
        }
        log.debug("keeping " + kept + " for " + k);

        long kDiscr = setID;     // first value that will be kept to compute the aggregate, and then the history.
        if (c.aggregateWindow < 0) {
            kDiscr = Long.MAX_VALUE;
        } else {
            // For setID 10000 and window 2000, values stamped before 8000 leave the statistics.
            kDiscr = setID - c.aggregateWindow;
        }
        long kDiscrH = (setID - kept);   // first value to keep in history

        ConcurrentLinkedQueue<TimedValue> q = history.get(k);

        // Created here when no queue was made at setup, for example when both spans are 0.
        if (q == null) {
            q = new ConcurrentLinkedQueue<>();
            history.put(k, q);
        }

        // The same lock as getStatistics, so stats updates and pruning are not seen half done.
        synchronized (q) {

            // Added before the stats update, so a min/max rescan includes the new value.
            q.add(new TimedValue(k, setID, value));

            // sums are computed only if the within the aggregation window.
            if (c.aggregateWindow > 0) {
                TimedValueStats st = stats.get(k);
                if (st == null) {
                    st = new TimedValueStats();
                    stats.put(k, st);
                }
                // read value is within the aggregate window
                if (value instanceof Number) {
                    st.add(((Number) value).doubleValue());
                }

                // Compute the new start with stats if a value has become out.
                if (kDiscr > st.firstSample) {
                    long firstRemaining = Long.MAX_VALUE;
                    for (TimedValue v : q) {
                        if (v.tStamp < kDiscr) {
                            if (v.tStamp >= st.firstSample) {
                                if (v.value instanceof Number) {
                                    st.remove(((Number) v.value).doubleValue(), q, kDiscr);
                                }
                                continue;
                            }
                        }
                        if ((v.tStamp < firstRemaining) && (v.tStamp >= kDiscr)) {
                            firstRemaining = v.tStamp;
                        }
                    }
                    // The new value has stamp setID, which is at least kDiscr, so this is always a
                    // real stamp.
                    st.firstSample = firstRemaining;
                }
            }

            TimedValue v;

            // Pruning stops at the first value that is recent enough. Values are expected in
            // increasing setID order.
            while ((v = q.peek()) != null) {
                // kept is at least aggregateWindow, so kDiscrH <= kDiscr. A value is never pruned
                // before it leaves the stats.
                if (v.tStamp < kDiscrH) {
                    q.poll();
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Returns the last value for the given status.
     *
     * @param key the status name
     * @return the last value
     */
    public Object getLast(String key) {
        // null both for an unknown status and for a stored null value.
        TimedValue v = last.get(key);
        return (v == null) ? null : v.value;
    }

    /**
     * Returns the last TimedValue (value + tStamp) for a given status.
     *
     * @param key
     * @return
     */
    public TimedValue getLastTV(String key) {
        return last.get(key);
    }

    /**
     * Retrieve average than a given value.
     *
     * @param key the status name
     * @return the average value.
     */
    public double getAverage(String key) {
        // Throws when the status has no positive aggregate window. Returns 0 when the window holds
        // no numbers.
        TimedValueStats st = stats.get(key);
        if (st == null) {
            throw new NoSuchElementException();
        }
        if (st.n == 0) {
            return 0;
        }

        return st.average();
    }

    /**
     * Retrieve Standard deviation than a given value.
     *
     * @param key the status name
     * @return the standard deviation.
     */
    public double getStdDev(String key) {
        TimedValueStats st = stats.get(key);
        if (st == null) {
            throw new NoSuchElementException();
        }

        if (st.n == 0) {
            return 0;
        }

        return st.stddev();
    }

    /**
     * Retrieve min than a given value.
     *
     * @param key the status name
     * @return the minimum
     */
    public double getMin(String key) {
        TimedValueStats st = stats.get(key);
        if (st == null) {
            throw new NoSuchElementException();
        }

        if (st.n == 0) {
            return 0;
        }

        return st.min;
    }

    /**
     * Retrieve max than a given value.
     *
     * @param key the status name
     * @return the maximum
     */
    public double getMax(String key) {
        TimedValueStats st = stats.get(key);
        if (st == null) {
            throw new NoSuchElementException();
        }
        if (st.n == 0) {
            return 0;
        }

        return st.max;
    }

    /**
     * Retrives the history since history configured dump for this attribute.
     *
     * @param key the status name
     * @return a copy of the history, or null if empty
     */
    public List<TimedValue> getHistory(String key) {
        // null when there is no queue, no last value, or nothing in range.
        ConcurrentLinkedQueue<TimedValue> hh = history.get(key);
        if (hh == null) {
            return null;
        }
        ArrayList<TimedValue> l = new ArrayList<>();

        StatusAggregateConfig cf = this.config.get(key);
        TimedValue lastValue = last.get(key);
        if (lastValue == null) {
            return null;
        }
        long lastSample = lastValue.tStamp;
        // The queue may reach back to a longer aggregate window, so only the last historyDuration
        // is returned. For last 9000 and history 1000, stamps >= 8000.
        long firstSample = lastSample - cf.historyDuration;

        for (TimedValue tv : hh) {
            if (tv.tStamp >= firstSample) {
                l.add(tv);
            }
        }
        return (l.size() == 0) ? null : l;
    }

    /**
     * Retrive all the Basic statistics (Min,Max,Average,StdDev) for a given
     * status. Those are atomically retrieved (whereas 4 calls to the specific
     * getter would definitely NOT guarantee it)
     *
     * @param key the status name.
     * @return a Statistics object containing : Min,Max,Average,StdDev.
     */
    public Statistics getStatistics(String key) {
        // Holds the queue lock, so the four values come from one state.
        ConcurrentLinkedQueue<TimedValue> q = history.get(key);
        if (q == null) {
            throw new NoSuchElementException();
        }
        synchronized (q) {
            return new Statistics(getMin(key), getMax(key), getAverage(key), getStdDev(key));
        }
    }

    public Map<String, Object> getAllLast() {
        HashMap<String, Object> m = new HashMap<>();
        // Snapshot of the current keys; each value is read on its own.
        for (String k : last.keySet()) {
            m.put(k, getLast(k));
        }
        return m;
    }

    public Map<String, TimedValue> getAllLastTV() {
        HashMap<String, TimedValue> m = new HashMap<>();
        for (String k : last.keySet()) {
            m.put(k, getLastTV(k));
        }
        return m;
    }

    public Map<String, Statistics> getAllStatistics() {
        HashMap<String, Statistics> m = new HashMap<>();
        // Only statuses with a positive aggregate window have stats.
        for (String k : stats.keySet()) {
            m.put(k, getStatistics(k));
        }
        return m;
    }

    /**
     * Basic statistics of a status: min, max, average and standard deviation.
     */
    public static class Statistics {

        private double min;
        private double max;
        private double average;
        private double stddev;

        public Statistics(double min, double max, double average, double stddev) {
            this.min = min;
            this.max = max;
            this.average = average;
            this.stddev = stddev;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        public double getAverage() {
            return average;
        }

        public double getStddev() {
            return stddev;
        }

    }

    /**
     * pattern is null for configs made from an exact name.
     */
    private static class StatusAggregateConfig {

        public String name;
        public Pattern pattern;
        public int historyDuration;   // max age of  saved data - in ms
        public int aggregateWindow;    // range, on which aggregation (statistics) are calculated

        public StatusAggregateConfig(String name, int historyDuration, int aggregateWindow) {
            this.name = name;
            this.historyDuration = historyDuration;
            this.aggregateWindow = aggregateWindow;
        }

        public StatusAggregateConfig(Pattern pattern, int historyDuration, int aggregateWindow) {
            this.pattern = pattern;
            // The pattern text is the name and the key in patternConfig.
            this.name = pattern.toString();
            this.historyDuration = historyDuration;
            this.aggregateWindow = aggregateWindow;
        }

    }

    /**
     * Class to aggregate the properties of a history dump entry= a value and
     * its timestamp.
     */
    public static class TimedValue {

        private String name;
        /**
         * Holds the setID of the status, used as a ms time stamp.
         */
        private long tStamp;
        private Object value;

        public TimedValue(String name, long tStamp, Object value) {
            this.name = name;
            this.tStamp = tStamp;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public long gettStamp() {
            return tStamp;
        }

        public Object getValue() {
            return value;
        }

    }

    /**
     * Running sums and min/max of the values within the aggregation window.
     */
    private static class TimedValueStats {

        public String name;
        public int n = 0;
        public double sum = 0.0;
        public double sum2 = 0.0;   // sum of the squares 

        /**
         * The extremes make the first value set both min and max.
         */
        public double min = Double.MAX_VALUE;
        public double max = -Double.MAX_VALUE;

        /**
         * Starts at 0, so the first update with kDiscr > 0 scans the whole queue.
         */
        public long firstSample;  // first sample time stamp

        public double average() {
            return (n > 0) ? sum / n : 0;
        }

        public double stddev() {
            if (n == 0) {
                return 0;
            }
            // Population deviation from the sums. For values 1 and 3: sum 4, sum2 10, n 2, so 10/2
            // - 16/4 = 1 and the result is 1.
            return Math.sqrt(Math.max(0.0, (sum2 / n) - (sum * sum) / ((double) n * n)));
        }

        public void add(double value) {
            sum += value;
            sum2 += value * value;
            n++;
            updateMinMaxIn(value);
        }

        /**
         * h and kDiscr are used only to rebuild min and max.
         */
        public void remove(double value, ConcurrentLinkedQueue<TimedValue> h, final long kDiscr) {
            sum -= value;
            sum2 -= value * value;
            n--;
            updateMinMaxOut(value,h,kDiscr);
        }

        /**
         * This can be quickly recomputed because incoming data should come in
         * increasing time stamps order.
         *
         * @param newValue
         */
        private void updateMinMaxIn(double newValue) {
            if (newValue < min) {
                min = newValue;
            }
            if (newValue > max) {
                max = newValue;
            }
        }

        /**
         * Min/Max aggregation should be rarelly needed: TODO make it optional
         * and not always computed.
         * Min and max are recomputed from the values of <code>h</code> not older
         * than <code>kDiscr</code> only when the removed value was a bound.
         * @param removedValue value removed from aggregation.
         * @param h the history of values.
         * @param kDiscr time stamp of the first value within the aggregation window.
         */
        private void updateMinMaxOut(final double removedValue, ConcurrentLinkedQueue<TimedValue> h, final long kDiscr) {
            // Rescans only when the removed value was a bound. The scan covers values stamped at
            // or after kDiscr, including the one just added.
            if (removedValue <= min || removedValue >= max) {
                min = Double.MAX_VALUE;
                max = -Double.MAX_VALUE;
                // search the min
                for (TimedValue v : h) {
                    if (v.tStamp >= kDiscr && v.value instanceof Number) {
                          double x = ((Number)v.value).doubleValue();
                          if (x > max) max = x;
                          if (x < min) min = x;
                    }
                }
            }
        }

    }

}
