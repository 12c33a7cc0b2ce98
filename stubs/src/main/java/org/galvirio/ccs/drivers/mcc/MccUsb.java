// Stand-in for the driver of the MCC USB data-acquisition modules (USB-TC-AI, USB-TC, USB-TEMP;
// no USB module here): a module always answers its open. Its analog inputs read the values of the
// file named by the environment variable MCC_INPUTS, read again at each reading, a line
// "<module> <channel> <value>" each (module TC_AI, TC or TEMP; 0 when not given). Its digital
// lines keep what is written to them; a configured alarm of a USB-TC-AI drives its digital line
// (1 while the alarm's channel is past its limit: above the first value, below it, or outside the
// two, as its input option says).
package org.galvirio.ccs.drivers.mcc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.usb.UsbException;

public class MccUsb {

    private static final String[] MODULES = {"TC_AI", "TC", "TEMP"};

    private int module = -1;
    private int dio;
    private final int[][] alarmOptions = new int[8][];
    private final float[][] alarmValues = new float[8][];

    /** Opens the first module of that type (0 USB-TC-AI, 1 USB-TC, 2 USB-TEMP). */
    public void open(int did, String serial, boolean first) throws UsbException {
        if (did < 0 || did >= MODULES.length) {
            throw new UsbException("No MCC module of type " + did);
        }
        module = did;
    }

    public void close() throws UsbException {
        module = -1;
    }

    private void check() throws UsbException {
        if (module < 0) {
            throw new UsbException("MCC module not open");
        }
    }

    public void blink() throws UsbException {
        check();
    }

    public void dioConfig(int value) throws UsbException {
        check();
    }

    public void dioConfigBit(int bit, int value) throws UsbException {
        check();
    }

    public void setSensorType(int chan, int type) throws UsbException {
        check();
    }

    public void setThermConnType(int chan, int type) throws UsbException {
        check();
    }

    public void setExcitation(int chan, int value) throws UsbException {
        check();
    }

    public void setGain(int chan, int gain) throws UsbException {
        check();
    }

    public void setCoefficient(int chan, int index, float value) throws UsbException {
        check();
    }

    public void setTCType(int chan, int type) throws UsbException {
        check();
    }

    public void setVoltageConnType(int chan, int type) throws UsbException {
        check();
    }

    /** Configures alarm n; an output option of 0 disables it. */
    public synchronized void configAlarm(int alarm, int inOptn, int outOptn, float value1, float value2) throws UsbException {
        check();
        alarmOptions[alarm] = outOptn == 0 ? null : new int[]{inOptn, outOptn};
        alarmValues[alarm] = new float[]{value1, value2};
    }

    /** The value of an analog input. */
    public float adcIn(int chan, int options) throws UsbException {
        check();
        String file = System.getenv("MCC_INPUTS");
        if (file != null) {
            try {
                for (String line : Files.readAllLines(Paths.get(file))) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length == 3 && f[0].equals(MODULES[module]) && Integer.parseInt(f[1]) == chan) {
                        return Float.parseFloat(f[2]);
                    }
                }
            } catch (IOException | NumberFormatException x) {
                throw new UsbException("Cannot read the inputs of " + file + ": " + x);
            }
        }
        return 0f;
    }

    public synchronized int dioIn() throws UsbException {
        check();
        for (int a = 0; a < alarmOptions.length; a++) {
            int[] o = alarmOptions[a];
            if (o != null) {
                float v = adcIn(o[0] & 7, 0), v1 = alarmValues[a][0], v2 = alarmValues[a][1];
                int mode = (o[0] >> 5) & 3;
                boolean past = mode == 0 ? v > v1 : mode == 1 ? v < v1 : v < v1 || v > v2;
                dio = past ? dio | (1 << a) : dio & ~(1 << a);
            }
        }
        return dio;
    }

    public int dioInBit(int bit) throws UsbException {
        return (dioIn() >> bit) & 1;
    }

    public synchronized void dioOut(int value) throws UsbException {
        check();
        dio = value;
    }

    public synchronized void dioOutBit(int bit, int value) throws UsbException {
        check();
        dio = value != 0 ? dio | (1 << bit) : dio & ~(1 << bit);
    }
}
