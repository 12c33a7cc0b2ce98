// Stand-in for the MAQ20 discrete module's pulse-width modulation functions: each function
// keeps its settings (enabled, time base, period, low times, output 2) and reads them back.
package org.galvirio.ccs.drivers.dataforth;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Settings are kept in the Maq20's register map under "pwm" + function + setting name and read
 * back as ints, 0 until set; every call throws DriverException while that Maq20 is not open.
 */
public class Maq20DiscretePWM {

    private final Maq20 maq;
    private final int id;

    public Maq20DiscretePWM(Maq20 maq, int id) {
        this.maq = maq;
        this.id = id;
    }

    private int get(int func, String what) throws DriverException {
        return (int) maq.read(id, "pwm" + func + what);
    }

    private void set(int func, String what, int value) throws DriverException {
        maq.write(id, "pwm" + func + what, value);
    }

    public boolean isEnabled(int func) throws DriverException {
        return get(func, "enabled") != 0;
    }

    public void enable(int func) throws DriverException {
        set(func, "enabled", 1);
    }

    public int getTimebase(int func) throws DriverException {
        return get(func, "timebase");
    }

    public void setTimebase(int func, int timebase) throws DriverException {
        set(func, "timebase", timebase);
    }

    public int getPeriod(int func) throws DriverException {
        return get(func, "period");
    }

    public void setPeriod(int func, int period) throws DriverException {
        set(func, "period", period);
    }

    public int getLowTime1(int func) throws DriverException {
        return get(func, "low1");
    }

    public void setLowTime1(int func, int time) throws DriverException {
        set(func, "low1", time);
    }

    public int getLowTime2(int func) throws DriverException {
        return get(func, "low2");
    }

    public void setLowTime2(int func, int time) throws DriverException {
        set(func, "low2", time);
    }

    public void enableOutput2(int func, boolean on) throws DriverException {
        set(func, "out2", on ? 1 : 0);
    }

    /** Applies the settings; the function counts how often it was armed. */
    public void armFunction(int func) throws DriverException {
        set(func, "armed", get(func, "armed") + 1);
    }
}
