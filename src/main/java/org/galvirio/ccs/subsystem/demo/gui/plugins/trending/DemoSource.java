/*
 * Generates synthetic trending data for seven fixed channels. `get` rejects empty ranges, then
 * picks a generator by channel: minute-of-day or minute-of-hour samples, a two-frequency sine
 * series, or a sine with min/max/rms and warning/alarm limit series. The delayed channels sleep
 * before generating. Each generator puts its arrays into maps keyed by series name and returns a
 * TrendData spanning the requested begin and end.
 */
package org.galvirio.ccs.subsystem.demo.gui.plugins.trending;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.gconsole.plugins.trending.Trend;
import org.galvirio.ccs.gconsole.plugins.trending.TrendData;
import org.galvirio.ccs.gconsole.plugins.trending.TrendingChannel;
import org.galvirio.ccs.gconsole.plugins.trending.TrendingSource;

public class DemoSource extends TrendingSource  {

    private final TrendingChannel channel1 = new TrendingChannel("Extra/Minutes/OfDay", "Minute of a day");
    private final TrendingChannel channel2 = new TrendingChannel("Extra/Minutes/OfHour", "Minute of an hour");
    private final TrendingChannel channel3 = new TrendingChannel("Extra/ScaleTest", "Scale Test");
    private final TrendingChannel channelDelay5 = new TrendingChannel("Delayed/5 seconds", "5 seconds delay");
    private final TrendingChannel channelDelay8 = new TrendingChannel("Delayed/8 seconds", "8 seconds delay");
    private final TrendingChannel channelMeta = new TrendingChannel("WithMetadata/sin");
    private final TrendingChannel channelMetaDelay = new TrendingChannel("WithMetadata/sinDelay5sec");

    @Override
    public List<TrendingChannel> getChannels() {
        ArrayList<TrendingChannel> out = new ArrayList<>();
        Collections.addAll(out, channel1, channel2, channel3, channelDelay5, channelDelay8, channelMeta, channelMetaDelay);
        return out;
    }


    @Override
    public TrendData get(TrendingChannel channel, long begin, long end, EnumSet<Trend.Meta> metadata,TrendData history) {
        // An empty or inverted range returns null before any channel is checked.
        if (end <= begin) {
            return null;
        }
        if (channel1.equals(channel) || channel2.equals(channel)) {
            return get12(channel, begin, end);
        } else if (channelDelay5.equals(channel)) {
            // The sleep makes this channel respond slowly. An interrupt is swallowed, so data is
            // still returned, reusing the minute-of-day series of channel1.
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException ex) {
            }
            return get12(channel1, begin, end);
        } else if (channelDelay8.equals(channel)) {
            try {
                Thread.sleep(8000L);
            } catch (InterruptedException ex) {
            }
            return get12(channel2, begin, end);
        } else if (channelMeta.equals(channel) || channelMetaDelay.equals(channel)) {
            // channelMeta gets no delay, while channelMetaDelay sleeps 5000 ms inside getMeta.
            return getMeta(begin, end, channelMeta.equals(channel) ? 0L : 5000L);
        } else {
            // Every channel not matched above, channel3 included, falls back to the scale-test
            // series.
            return get3(begin, end);
        }
    }

    /**
     * Takes ten evenly spaced samples from begin, so end itself is never sampled. For example,
     * begin 0 and end 1000 give delta 100 and times 0 to 900. A range under 10 ms gives delta 0,
     * so all ten samples share time begin.
     */
    private TrendData get12(TrendingChannel channel, long begin, long end) {
        long[] time = new long[10];
        double[] value = new double[10];
        long delta = (end - begin) / 10;
        // channel1 reads minute of day; any other channel reads minute of hour.
        ChronoField field = channel.equals(channel1) ? ChronoField.MINUTE_OF_DAY : ChronoField.MINUTE_OF_HOUR;
        for (int i = 0; i < 10; i++) {
            long t = begin + i * delta;
            time[i] = t;
            // The conversion uses the JVM default zone, so minute-of-day values depend on the
            // host's time zone.
            value[i] = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).get(field);
        }
        Map<String, long[]> times = new HashMap<>();
        times.put("value", time);
        Map<String, double[]> values = new HashMap<>();
        values.put("value", value);
        return new TrendData(times, values, new long[]{begin, end});
    }

    /**
     * Samples every 10 ms. A range under ten minutes is covered from begin, so 60000 ms gives 6000
     * points. Longer ranges start one third of the way in and always emit 18000 points, which
     * spans 180 s.
     */
    private TrendData get3(long begin, long end) {
        final long t0;
        final int n;
        long range = end - begin;
        if (range < 10 * 60 * 1000) {
            t0 = begin;
            n = (int) (range / 10);
        } else {
            t0 = begin + range / 3;
            n = 300 * 60;
        }
        long[] time = new long[n];
        double[] value = new double[n];
        for (int i = 0; i < n; i++) {
            long t = t0 + i * 10;
            time[i] = t;
            // Adds a sine of amplitude 10 whose argument is in minutes to a sine of amplitude 1
            // whose argument is in seconds, both measured from t0.
            value[i] = 10 * Math.sin((t - t0) / (1000 * 60.)) + Math.sin((t - t0) / (1000 * 1.));
        }
        Map<String, long[]> times = new HashMap<>();
        times.put("value", time);
        Map<String, double[]> values = new HashMap<>();
        values.put("value", value);
        return new TrendData(times, values, new long[]{begin, end});
    }

    /**
     * Emits 100 samples spaced range/100 apart. The value is a sine with a 60 s period shifted up
     * by 2, so it stays in [1, 3]. min and max are value ±1, and rms is 20% of value.
     */
    private TrendData getMeta(long begin, long end, long delay) {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
        }
        final int n = 100;
        long period = 60 * 1000;
        long range = end - begin;
        long delta = range / n;
        long[] time = new long[n];
        double[] value = new double[n];
        double[] min = new double[n];
        double[] max = new double[n];
        double[] rms = new double[n];
        for (int i = 0; i < n; i++) {
            long t = begin + i * delta;
            time[i] = t;
            value[i] = Math.sin((t * 2 * Math.PI) / period) + 2;
            min[i] = value[i] - 1;
            max[i] = value[i] + 1;
            rms[i] = 0.2 * value[i];
        }
        Map<String, long[]> times = new HashMap<>();
        times.put("value", time);
        Map<String, double[]> values = new HashMap<>();
        values.put("value", value);
        values.put("min", min);
        values.put("max", max);
        values.put("rms", rms);
        //Adding some metadata
        long[] timeMetaOff = {begin, begin + range / 2, begin + range / 2, end};
        double[] low = {1, 1, 0.5, 0.5};
        double[] high = {3, 3, 3.5, 3.5};
        times.put("warningLow", timeMetaOff);
        values.put("warningLow", low);
        times.put("warningHigh", timeMetaOff);
        values.put("warningHigh", high);
        // The alarm limits stay at 0 and 4 over the whole range. The low and high series share one
        // time array.
        timeMetaOff = new long[]{begin, end};
        low = new double[]{0, 0};
        high = new double[]{4, 4};
        times.put("alarmLow", timeMetaOff);
        values.put("alarmLow", low);
        times.put("alarmHigh", timeMetaOff);
        values.put("alarmHigh", high);

        return new TrendData(times, values, new long[]{begin, end});
    }
}
