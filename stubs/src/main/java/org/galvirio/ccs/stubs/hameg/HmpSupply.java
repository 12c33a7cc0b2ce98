// Stand-in for an HMP series power supply at the far end of a serial line or FTDI adapter (SCPI):
// no supply is attached here. Its model is the property org.galvirio.ccs.hameg.model (HMP4040 when
// unset; the sixth character is the number of channels), up to 32 V and 10 A. Each channel keeps
// its set voltage, current limit, over-voltage limit and output state; the commands act on the
// channel selected with INST:NSEL. An output that is on feeds the load of the property
// org.galvirio.ccs.hameg.load<N> (ohms; none when unset): the measured current is the voltage over
// the load, up to the current limit, and the measured voltage drops to keep it there. Turning on
// or setting a voltage above the over-voltage limit trips the output off.
package org.galvirio.ccs.stubs.hameg;

import java.util.Arrays;
import java.util.Locale;

import org.galvirio.ccs.stubs.serial.ScpiDevice;

public class HmpSupply extends ScpiDevice {

    private static final double MAX_VOLTAGE = 32.0;
    private static final double MAX_CURRENT = 10.0;

    private final String model = System.getProperty("org.galvirio.ccs.hameg.model", "HMP4040");
    private final int numChannels = model.charAt(5) - '0';
    private final double[] voltage = new double[numChannels + 1];
    private final double[] current = new double[numChannels + 1];
    private final double[] limit = new double[numChannels + 1];
    private final boolean[] on = new boolean[numChannels + 1];
    private final boolean[] tripped = new boolean[numChannels + 1];
    private int chan = 1;

    public HmpSupply() {
        Arrays.fill(current, MAX_CURRENT);
        Arrays.fill(limit, MAX_VOLTAGE);
    }

    @Override
    protected String execute(String command) {
        String[] words = command.split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0].toUpperCase(Locale.ROOT)) {
        case "*IDN?":
            return "HAMEG," + model + ",000001,HW50020001/SW2.51";
        case "INST:NSEL":
            int n = Integer.parseInt(arg);
            if (n >= 1 && n <= numChannels) {
                chan = n;
            }
            return null;
        case "OUTP":
            on[chan] = arg.equals("1") || arg.equalsIgnoreCase("ON");
            break;
        case "OUTP?":
            return on[chan] ? "1" : "0";
        case "VOLT":
            voltage[chan] = value(arg, MAX_VOLTAGE);
            break;
        case "VOLT?":
            return format(arg.equalsIgnoreCase("MAX") ? MAX_VOLTAGE : voltage[chan]);
        case "CURR":
            current[chan] = value(arg, MAX_CURRENT);
            break;
        case "CURR?":
            return format(arg.equalsIgnoreCase("MAX") ? MAX_CURRENT : current[chan]);
        case "MEAS:VOLT?":
            return format(!on[chan] ? 0 : load() == Double.POSITIVE_INFINITY ? voltage[chan]
                          : Math.min(voltage[chan], current[chan] * load()));
        case "MEAS:CURR?":
            return format(measuredCurrent());
        case "VOLT:PROT":
            limit[chan] = value(arg, MAX_VOLTAGE);
            break;
        case "VOLT:PROT?":
            return format(limit[chan]);
        case "VOLT:PROT:TRIP?":
            return tripped[chan] ? "1" : "0";
        case "VOLT:PROT:CLEAR":
            tripped[chan] = false;
            return null;
        default:
            return null;
        }
        if (on[chan] && voltage[chan] > limit[chan]) {
            on[chan] = false;
            tripped[chan] = true;
        }
        return null;
    }

    private double load() {
        return Double.parseDouble(System.getProperty("org.galvirio.ccs.hameg.load" + chan, "Infinity"));
    }

    private double measuredCurrent() {
        return on[chan] ? Math.min(voltage[chan] / load(), current[chan]) : 0;
    }

    private static double value(String arg, double max) {
        return arg.equalsIgnoreCase("MAX") ? max : Math.min(Double.parseDouble(arg), max);
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
