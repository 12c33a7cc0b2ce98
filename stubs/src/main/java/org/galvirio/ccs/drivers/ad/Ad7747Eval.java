// Stand-in for the driver of the AD7747 capacitance evaluation board on USB (no board here): a
// board keeps in memory the settings its readings depend on (the DACs, the capacitance conversion
// rate, the voltage mode) and takes the others without effect. Boards 0 to n-1 open, n from the
// property org.galvirio.ccs.ad7747.boards (2 by default). Board k has the ID k+1 and measures 4 + k pF,
// less DAC A and plus DAC B when enabled (0.28 pF a unit); its temperature is 25 C, voltage
// input 7 reads its ID / 10 V, the VDD monitor 3.3 V. A capacitance conversion takes the time
// of one period of the conversion rate set.
package org.galvirio.ccs.drivers.ad;

import javax.usb.UsbException;

public class Ad7747Eval {

    private static final double PF_PER_DAC_UNIT = 0.28;
    /** The capacitance conversion rates (Hz), by code. */
    private static final double[] CAP_RATES = {45.5, 41.9, 25.0, 13.2, 8.1, 6.5, 5.5, 4.6};
    private final int index;
    private boolean dacAEnabled, dacBEnabled;
    private int dacAValue, dacBValue, capConvRate, vtMode;

    public Ad7747Eval(int index) throws UsbException {
        if (index < 0 || index >= Integer.getInteger("org.galvirio.ccs.ad7747.boards", 2)) {
            throw new UsbException("No AD7747 board with index " + index);
        }
        this.index = index;
    }

    public void load(boolean force) throws UsbException {
    }

    public void load(String fileName, boolean force) throws UsbException {
    }

    public void setupStandard() throws UsbException {
        dacAEnabled = dacBEnabled = false;
        dacAValue = dacBValue = 0;
    }

    public float readCapacitance(int options) throws UsbException {
        try {
            Thread.sleep((long) (1000 / CAP_RATES[capConvRate & 7]));
        } catch (InterruptedException x) {
            throw new UsbException("Conversion interrupted");
        }
        double dac = (dacBEnabled ? dacBValue : 0) - (dacAEnabled ? dacAValue : 0);
        return (float) (4 + index + PF_PER_DAC_UNIT * dac);
    }

    public float readTemperature(int options) throws UsbException {
        return 25f;
    }

    public float readVoltage(int input) throws UsbException {
        return input == 7 ? (index + 1) / 10f : vtMode == 2 ? 3.3f : 0f;
    }

    public void setExcEnabled(boolean on) throws UsbException { }

    public void setCapEnabled(boolean on) throws UsbException { }

    public void setCapConvRate(int rate) throws UsbException { capConvRate = rate; }

    public void setVtEnabled(boolean on) throws UsbException { }

    public void setVtConvRate(int rate) throws UsbException { }

    public void setVtMode(int mode) throws UsbException { vtMode = mode; }

    public void setConvMode(int mode) throws UsbException { }

    public boolean isDacAEnabled() throws UsbException { return dacAEnabled; }

    public boolean isDacBEnabled() throws UsbException { return dacBEnabled; }

    public int getDacAValue() throws UsbException { return dacAValue; }

    public int getDacBValue() throws UsbException { return dacBValue; }

    public void setDacAEnabled(boolean on) throws UsbException { dacAEnabled = on; }

    public void setDacBEnabled(boolean on) throws UsbException { dacBEnabled = on; }

    public void setDacAValue(int value) throws UsbException { dacAValue = value; }

    public void setDacBValue(int value) throws UsbException { dacBValue = value; }
}
