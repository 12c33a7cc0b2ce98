/*
 * Test module that, on each tick, computes a synthetic temperature and publishes it to the status
 * bus three ways: as a single "temp" value, as a "temp2" object holding Celsius, Fahrenheit and
 * Kelvin forms, and as a list with "t1" and "t2". The commandable range sets the amplitude that
 * getTemperature applies.
 */
package org.galvirio.ccs.localdb.statusdb.test;

import java.io.Serializable;
import java.util.Random;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A module that publishes a variable temperature.
 */
public class TrendingTestPublisher extends Module {

    public TrendingTestPublisher() {
        super("trendingTestPublisher", 1000);
    }
    double range = 20;
    Random rnd = new Random();
    protected static Logger log = Logger.getLogger("org.galvirio.ccs.framework");

    @ConfigChanger
    @Command
    public void setRange(double range) {
        System.out.println("range " + range);
        // The new amplitude takes effect from the next reading.
        this.range = range;
    }

    @Command
    public double getRange() {
        return range;
    }

    /**
     * This temperature oscillates around -100 with an amplitude given by the
     * range, over a 10 second cycle, plus a little random noise.
     *
     * @return demo temperature
     */
    public double getTemperature() {
        double scale = range;
        // Wall-clock milliseconds fold into 0 to just under 10; at a remainder of 2500 ms, dt is
        // 2.5.
        double dt = (System.currentTimeMillis() % 10000) / 1000.0;
        // With range 20 and dt near 1.5708, this gives about -80 plus noise in [0, 3).
        return -100 + scale * Math.sin(dt) + rnd.nextDouble() * 3;
    }

    @Override
    public void tick() {
        setChanged();
        double t = getTemperature();
        log.fine("publishing temperature " + t);
        KeyValueData d = new KeyValueData("temp", t);
        getSubsystem().publishSubsystemDataOnStatusBus(d);

        TemperatureTrendingTest tt = new TemperatureTrendingTest();
        tt.tempData1 = t;
        // Fahrenheit form; -100 gives -148.
        tt.tempData2 = t * 9 / 5 + 32;
        // Kelvin form; -100 gives 173.15.
        tt.tempData3 = t + 273.15;
        KeyValueData d2 = new KeyValueData("temp2", tt);
        getSubsystem().publishSubsystemDataOnStatusBus(d2);
        
        KeyValueDataList list = new KeyValueDataList();
        list.addData("t1", t);
        list.addData("t2", t + 273.15);
        getSubsystem().publishSubsystemDataOnStatusBus(list);
    }

    public static class TemperatureTrendingTest implements Serializable {

        public double tempData1;
        public double tempData2;
        public double tempData3;
    }

}
