/*
 * Asks a new DemoSource for its second channel over the last ten minutes (600000 ms) with no
 * metadata. It must return ten value samples, each equal to the minute of its timestamp in the
 * system time zone, so a sample taken at 10:37 must hold 37.
 */
package org.galvirio.ccs.subsystem.demo.gui.plugins.trending;

import java.time.Instant;
import java.time.ZoneId;
import java.util.EnumSet;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.gconsole.plugins.trending.Trend;
import org.galvirio.ccs.gconsole.plugins.trending.TrendData;

/** The demo trending source's "Minute of an hour" channel plots the minute of each sample's time. */
public class DemoSourceTest {

    @Test
    public void minuteOfHourChannelGivesTheMinutes() {
        DemoSource source = new DemoSource();
        long end = System.currentTimeMillis();
        TrendData data = source.get(source.getChannels().get(1), end - 600000, end, EnumSet.noneOf(Trend.Meta.class), null);
        long[] times = data.getTimes("value");
        double[] values = data.getValues("value");
        Assert.assertEquals(10, times.length);
        for (int i = 0; i < times.length; i++) {
            Assert.assertEquals(Instant.ofEpochMilli(times[i]).atZone(ZoneId.systemDefault()).getMinute(), values[i], 0);
        }
    }
}
