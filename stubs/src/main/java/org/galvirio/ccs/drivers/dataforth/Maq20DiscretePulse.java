// Stand-in for the MAQ20 discrete module's pulse-counting functions: the input is wired to the
// module's PWM output, so it sees the frequency of the module's first enabled PWM function.
// Pulses are counted at that frequency between readings; one pulse is one revolution.
package org.galvirio.ccs.drivers.dataforth;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Maq20DiscretePulse {

    private final Maq20 maq;
    private final int id;

    public Maq20DiscretePulse(Maq20 maq, int id) {
        this.maq = maq;
        this.id = id;
    }

    /** The frequency (Hz) of the first enabled PWM function of the module, 0 if none runs. */
    static double pwmFrequency(Maq20 maq, int id) throws DriverException {
        Maq20DiscretePWM pwm = new Maq20DiscretePWM(maq, id);
        for (int func = 0; func < 2; func++) {
            int period = pwm.getPeriod(func);
            if (pwm.isEnabled(func) && period > 0) {
                int timebase = pwm.getTimebase(func);
                double micros = timebase == 2 ? 1 : timebase == 1 ? 1000 : 1000000;
                return 1.0E6 / (micros * period);
            }
        }
        return 0.0;
    }

    public double readFrequency(int func) throws DriverException {
        return pwmFrequency(maq, id);
    }

    public long readPulseCount(int func) throws DriverException {
        synchronized (maq) {
            double now = System.currentTimeMillis();
            double last = maq.read(id, "pulse" + func + "time");
            double count = maq.read(id, "pulse" + func + "count");
            if (last > 0) {
                count += pwmFrequency(maq, id) * (now - last) / 1000.0;
                maq.write(id, "pulse" + func + "count", count);
            }
            maq.write(id, "pulse" + func + "time", now);
            return (long) count;
        }
    }

    public double readRPM(int func) throws DriverException {
        return 60.0 * pwmFrequency(maq, id);
    }
}
