/*
 * Aggregates key/value status data per "source/key" name: onStatusMessage looks each name up
 * through getConfig, records the latest value, and appends it to a time-ordered queue. The queue
 * is trimmed to the longer of the history duration and the aggregate window, with running
 * statistics kept over the aggregate window. Configuration comes from exact keys, "$"-variable
 * templates resolved by updVars, and regex patterns that are turned into exact entries on first
 * match. Writers and getStatistics lock on the per-key queue so statistics and queue contents
 * change together. Time spans are compared against epoch milliseconds.
 */
package org.galvirio.ccs.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Listens to status messages and aggregates the key/value data they carry.
 *
 */
public class StatusAggregator implements StatusMessageListener {

     /**
      * Exact-key configs, holding "$" templates as set and entries created from pattern matches by
      * getConfig.
      */
     Map<String, StatusAggregateConfig> config = new ConcurrentHashMap<>();
   /**
    * Derived from "$" templates in config; updVars clears and rebuilds it, and nothing else writes
    * it.
    */
   Map<String, StatusAggregateConfig> configViaVars = new ConcurrentHashMap<>();
   /**
    * Keyed by the pattern text, so registering the same pattern string again replaces the earlier
    * entry.
    */
   Map<String, StatusAggregateConfig> patternConfig = new ConcurrentHashMap<>();
    /**
     * Per-key samples in arrival order; the trimming in onStatusMessage examines only the head.
     */
    Map<String, ConcurrentLinkedQueue<TimedValue>> history = new ConcurrentHashMap<>();
     Map<String, TimedValue> last = new ConcurrentHashMap<>();
    Map<String, TimedValueStats> stats = new ConcurrentHashMap<>();
    /**
     * Variable names without the leading "$", mapped to the text substituted by updVars.
     */
    Map<String, String> variables = new ConcurrentHashMap<>();
    private final Logger log = Logger.getLogger("org.galvirio.ccs.bus");

    public StatusAggregator() {
    }

    /**
     * Pre-creates the queue and stats under this exact key; for a "$" template these land under
     * the template name, so onStatusMessage creates them lazily for the resolved name.
     */
    public void setAggregate(String key, int historyDuration, int aggregateWindow) {
        config.put(key, new StatusAggregateConfig(key, historyDuration, aggregateWindow));
        if (historyDuration > 0 || aggregateWindow > 0) {
            history.put(key, new ConcurrentLinkedQueue<TimedValue>());
        }
        if (aggregateWindow > 0) {
            stats.put(key, new TimedValueStats());
        }
        if (key.startsWith("$")) {
            updVars();
        }
    }

    public void setAggregatePattern(String pattern, int historyDuration, int aggregateWindow) {
        setAggregatePattern(Pattern.compile(pattern), historyDuration, aggregateWindow);
    }

    public void setAggregatePattern(Pattern pattern, int historyDuration, int aggregateWindow) {
        StatusAggregateConfig c = new StatusAggregateConfig(pattern, historyDuration, aggregateWindow);
        // Stores only the template; concrete per-key state is created by getConfig when a name
        // first matches.
        patternConfig.put(c.name, c);
    }

    /**
     * Removes only exact-key state; a name still matching a pattern or a resolved template is
     * configured again on its next lookup.
     */
    public void clearAggregate(String key) {
        config.remove(key);
        history.remove(key);
        stats.remove(key);
        last.remove(key);
    }
       
    public void setVariable( String variable, String value) {
        variables.put(variable, value);
        updVars();
    }
    
    public void setVariables(Map<String,String> values ) {
        variables.putAll(values);
        updVars();
    }
    
    /**
     * Captures the alphanumeric variable name after a "$", e.g. "agent" in "$agent/temp".
     */
    Pattern varRx = Pattern.compile("\\$([a-zA-Z0-9]+)");

    /**
     * Rebuilds configViaVars from every "$" template; templates whose variable has no value get no
     * entry until a later call supplies it.
     */
    public void updVars() {
        configViaVars.clear();
        config.entrySet().stream().filter( p-> p.getKey().startsWith("$") ).forEach(p-> {
            Matcher m = varRx.matcher(p.getKey());
            // Only the first variable reference is resolved. Example: key "$agent/temp" with agent
            // set to "cam" yields "cam/temp", and replace substitutes every "$agent" in the key.
            m.find();
            String vn = m.group(1);
            String vv = variables.get(vn);
            if (vv != null) {
                configViaVars.put(p.getKey().replace("$"+vn,vv), p.getValue());
            }
        });
    }
    
    
    /**
     * Lookup order is exact key, resolved template, then patterns; returns null when none apply,
     * which makes onStatusMessage skip the value.
     */
    protected StatusAggregateConfig getConfig(String key) {
        StatusAggregateConfig c = config.get(key);
        if (c != null) {
            return c;
        }
        c = configViaVars.get(key);
        if (c != null) {
            return c;
        }
        // ConcurrentHashMap iteration order is unspecified, so when several patterns match a name,
        // which one supplies the durations is not fixed.
        for( Map.Entry<String, StatusAggregateConfig> e: patternConfig.entrySet()) {
            c = e.getValue();
            if (c.pattern.matcher(key).matches() ) {
               // Caching a concrete config under the name means later lookups stop at the first
               // map and keep this config's history and stats.
               c = new StatusAggregateConfig(key, c.historyDuration, c.aggregateWindow);
                config.put(key, c);
                if (c.historyDuration > 0 || c.aggregateWindow > 0) {
                    history.put(key, new ConcurrentLinkedQueue<TimedValue>());
                }
                if (c.aggregateWindow > 0) {
                    stats.put(key, new TimedValueStats());
                }
                return c;
            }
        }
        return null;
    }

    /**
     * For each entry of a KeyValueDataList payload, updates last, then appends to the history
     * queue, adjusts window statistics and trims old samples, all under the queue's lock.
     */
    @Override
    public void onStatusMessage(StatusMessage msg) {
        Object encodedData = msg.getEncodedData();
        if (encodedData instanceof KeyValueDataList) {
            KeyValueDataList list = (KeyValueDataList) encodedData;
            String source = msg.getOriginAgentInfo().getName();
            for (KeyValueData data : list.getListOfKeyValueData()) {
                String key = data.getKey();
                Object value = data.getValue();
                log.debug("SA from " + source + " : " + key + "  > " + value);
                // Keys are qualified by the originating agent's name, so the same key from two
                // agents is tracked separately.
                String k = source + '/' + key;
                StatusAggregateConfig c = getConfig(k);
                if (c == null) {
                    continue;
                }
                log.debug("SA get " + k + " " + value);
                // The latest value is recorded for every configured key, even when the kept span
                // is negative and no history is stored.
                last.put(k, new TimedValue(k, data.getCCSTimeStamp(), value));
                // The queue must cover the larger span so the aggregate loop still finds samples
                // it has to subtract; e.g. history 500 and window 2000 give kept 2000.
                int kept = c.historyDuration > c.aggregateWindow ? c.historyDuration : c.aggregateWindow;
                if (kept < 0) {
                    continue;
                }
                log.debug("keeping " + kept + " for " + k);
                long timeStamp = data.getCCSTimeStamp().getUTCInstant().toEpochMilli();
                long aggregateBound = c.aggregateWindow < 0 ? Long.MAX_VALUE : timeStamp - c.aggregateWindow;
                long stopBound = timeStamp - kept;
                ConcurrentLinkedQueue<TimedValue> q = history.get(k);
                // Needed for names resolved through "$" templates, whose queues setAggregate
                // created under the template name.
                if (q == null) {
                    q = new ConcurrentLinkedQueue<TimedValue>();
                    history.put(k, q);
                }
                // The queue's single add and poll operations are thread safe;
                // however the lock shared with getStatistics is needed to guarantee
                // that the entire list is processed after a poll before an add is allowed.
                // Otherwise you may end attempting to remove a value that has not been added.
                synchronized (q) {
                    q.add(new TimedValue(k, data.getCCSTimeStamp(), value));
                    if (c.aggregateWindow > 0) {
                        TimedValueStats st = stats.get(k);
                        if (st == null) {
                            st = new TimedValueStats();
                            stats.put(k, st);
                        }
                        if (value instanceof Number) {
                            st.add(((Number) value).doubleValue());
                        }
                        // firstSample is the earliest timestamp still counted; only when the
                        // window start passes it do samples need subtracting. Example, window
                        // 1000: values 1, 3, 5 at 10000, 10500, 11200. The third sample gives
                        // bound 10200, so the value 1 is removed, firstSample becomes 10500, n is
                        // 2 and the average is 4.
                        if (aggregateBound > st.firstSample) {
                            long firstRemaining = Long.MAX_VALUE;
                            for (TimedValue v : q) {
                                // The lower limit skips samples already subtracted in earlier
                                // calls, so none is removed twice; non-numeric samples are never
                                // counted but can still set firstRemaining.
                                if (v.gettStamp() < aggregateBound && v.gettStamp() >= st.firstSample) {
                                    if (v.value instanceof Number) {
                                        st.remove(((Number) v.value).doubleValue(), q, aggregateBound);
                                    }
                                } else if (v.gettStamp() < firstRemaining && v.gettStamp() >= aggregateBound) {
                                    firstRemaining = v.gettStamp();

                                }
                            }
                            // Stays Long.MAX_VALUE if no sample lies inside the window;
                            // subtraction runs before the trim below so leaving samples are
                            // subtracted while still queued.
                            st.firstSample = firstRemaining;
                        }
                    }
                    // Polls from the head while samples are older than stopBound; with kept 0 only
                    // the newest timestamp and anything queued after it remain.
                    while (true) {
                        TimedValue v = q.peek();
                        if (v == null || v.gettStamp() >= stopBound) {
                            break;
                        }
                        q.poll();
                    }
                }
            }
        }
    }
    
    /**
     * Null both for unknown keys and for a stored null value.
     */
    public Object getLast( String key ) {
        TimedValue v = last.get(key);
        return v==null?null:v.value;
    }

    public TimedValue getLastTV( String key ) {
        return last.get(key);
    }

    /**
     * Throws when no stats exist for the key, i.e. no positive aggregate window configured or
     * seen. Returns 0.0 when no numeric sample is in the window, hiding the sentinel sums. The
     * three getters below follow the same rules.
     */
    public double getAverage(String key) {
        TimedValueStats st = stats.get(key);
        if (st==null) {
            throw new NoSuchElementException();
        }
        if ( st.n == 0) {
            return 0.0;
        } else {
            return st.average();
        }        
    }

    public double getStdDev(String key) {
        TimedValueStats st = stats.get(key);
        if (st==null) {
            throw new NoSuchElementException();
        }
        if ( st.n == 0) {
            return 0.0;
        } else {
            return st.stddev();
        }        
    }

    public double getMin(String key) {
        TimedValueStats st = stats.get(key);
        if (st==null) {
            throw new NoSuchElementException();
        }
        if ( st.n == 0) {
            return 0.0;
        } else {
            return st.min;
        }        
    }

    public double getMax(String key) {
        TimedValueStats st = stats.get(key);
        if (st==null) {
            throw new NoSuchElementException();
        }
        if ( st.n == 0) {
            return 0.0;
        } else {
            return st.max;
        }        
    }
    
    /**
     * Returns null when the key has no queue, no last value, or no samples in range.
     */
    public List<TimedValue> getHistory(String key) {
        ConcurrentLinkedQueue<TimedValue> hh = history.get(key);
        if (hh == null) {
            return null;
        }
        ArrayList<TimedValue> l = new ArrayList<>();
        StatusAggregateConfig cf = getConfig(key);
        TimedValue lastTv = last.get(key);
        if (lastTv == null) {
            return null;
        }
        long lastSample = lastTv.gettStamp();
        // The queue may hold more than historyDuration when the aggregate window is longer; e.g.
        // last sample 20000 with history 500 keeps only samples at 19500 or later.
        long firstSample = lastSample - cf.historyDuration;
        for (TimedValue tv : hh) {
            if (tv.gettStamp() >= firstSample) {
                l.add(tv);
            }
        }
        return l.size() == 0 ? null : l;
    }
    
    /**
     * Holding the queue's lock keeps onStatusMessage from changing the stats between the four
     * reads, so min, max, average and deviation describe the same window. A key with a queue but
     * no stats still throws, from getMin.
     */
    public Statistics getStatistics( String key ) {
        ConcurrentLinkedQueue<TimedValue> q = history.get(key);
        if (q == null) {
            throw new NoSuchElementException();
        }
        synchronized (q) {
            return new Statistics( getMin(key), getMax(key), getAverage(key), getStdDev(key));            
        }
    }
    
    public Map<String, Object> getAllLast() {
        HashMap<String,Object> m = new HashMap<>();
        for( String k: last.keySet()) {
            m.put(k, getLast(k));
        }
        return m;
    }
      
    public Map<String, TimedValue> getAllLastTV() {
        HashMap<String,TimedValue> m = new HashMap<>();
        for( String k: last.keySet()) {
            m.put(k, getLastTV(k));
        }
        return m;
    }
    
    public Map<String, Statistics> getAllStatistics() {
        HashMap<String,Statistics> m = new HashMap<>();
        // Iterates stats keys, but each call needs the history queue too and throws if it was
        // removed concurrently.
        for( String k: stats.keySet()) {
            m.put(k, getStatistics(k));
        }
        return m;
    }

    public static class Statistics {
        private double min,max,average,stddev;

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
     * A concrete config has a null pattern; a pattern config's name is the pattern's text.
     */
    private static class StatusAggregateConfig {

        public String name;
        public Pattern pattern;
        public int historyDuration;
        public int aggregateWindow;

        public StatusAggregateConfig(String name, int historyDuration, int aggregateWindow) {
            this.name = name;
            this.historyDuration = historyDuration;
            this.aggregateWindow = aggregateWindow;
        }

        public StatusAggregateConfig(Pattern pattern, int historyDuration, int aggregateWindow) {
            this.pattern = pattern;
            this.name = pattern.toString();
            this.historyDuration = historyDuration;
            this.aggregateWindow = aggregateWindow;
        }
    }

    public static class TimedValue {

        private String name;
        private CCSTimeStamp tStamp;
        private Object value;

        public TimedValue(String name, CCSTimeStamp tStamp, Object value) {
            this.name = name;
            this.tStamp = tStamp;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        /**
         * Converting to epoch milliseconds makes history durations and aggregate windows
         * millisecond spans.
         */
        public long gettStamp() {
            return tStamp.getUTCInstant().toEpochMilli();
        }

        public Object getValue() {
            return value;
        }


    }

    /**
     * Running sums, count and extremes for the numeric samples currently inside one key's
     * aggregate window.
     */
    private static class TimedValueStats {

        public String name;
        public int n = 0;
        /**
         * Starts at 0, so the first sample's window bound always exceeds it and the first pass
         * sets it to a real timestamp.
         */
        public long firstSample;
        public double sum = 0, sum2 = 0;
        public double min = Double.MAX_VALUE;
        public double max = -Double.MAX_VALUE;

        public double average() {
            return n > 0 ? sum / n : 0;
        }

        public double stddev() {
            if (n == 0) {
                return 0;
            }
            // Population deviation from running sums, clamped at zero against rounding. Example:
            // values 3 and 5 give sum2/n = 17 and mean squared 16, so 1.
            return Math.sqrt(Math.max(0.0, sum2 / n - sum * sum / ((double) n * n)));
        }

        public void add(double value) {
            sum += value;
            sum2 += value * value;
            n++;
            updateMinMaxIn(value);
        }

        public void remove(double value, ConcurrentLinkedQueue<TimedValue> h, long bound) {
            sum -= value;
            sum2 -= value * value;
            n--;
            updateMinMaxOut(value, h, bound);
        }

        private void updateMinMaxIn(double newValue) {
            if (newValue < min) {
                min = newValue;
            }
            if (newValue > max) {
                max = newValue;
            }
        }

        /**
         * Min and max cannot be undone incrementally, so removing a value equal to either extreme
         * rescans numeric samples at or after the window bound; other removals leave both
         * unchanged.
         */
        private void updateMinMaxOut(double removedValue, ConcurrentLinkedQueue<TimedValue> h, long bound) {
            if (removedValue <= min || removedValue >= max) {
                min = Double.MAX_VALUE;
                max = -Double.MAX_VALUE;
                for (TimedValue v : h) {
                    if (v.gettStamp() >= bound && v.value instanceof Number) {
                        double x = ((Number) v.value).doubleValue();
                        if (x > max) {
                            max = x;
                        }
                        if (x < min) {
                            min = x;
                        }
                    }
                }
            }
        }
    }
}
