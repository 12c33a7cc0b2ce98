// Stand-in for an ABB CMS branch-current sensor unit at the far end of a serial line (Modbus RTU,
// register addresses): no unit is attached here. Its 64 sensors carry the DC and AC currents set
// by the properties org.galvirio.ccs.abb.sensor<N> = "<dc>,<ac>" (amperes, 0 when unset). It
// answers the instantaneous RMS (the root of the sum of their squares), AC and DC values in
// hundredths of an ampere (0x0000 + type offset 0x000/0x100/0x200 + sensor - 1), their minimum
// (0x0400 block) and maximum (0x0800 block) over the readings since the last reset (1 written to
// 0x3010), and the values held by the last trigger (0x10 written to 0x3010; 0x0C00 block). The
// sensor shown (0x3011) reads back.
package org.galvirio.ccs.stubs.abb;

import java.util.Arrays;

import org.galvirio.ccs.stubs.serial.ModbusDevice;

public class CmsUnit extends ModbusDevice {

    private static final int NUM_SENSORS = 64;
    private static final int ADDR_TRIGGER = 0x3010;
    private static final int ADDR_SHOW = 0x3011;

    /** Minimum, maximum and held values, by type (RMS, AC, DC) and sensor. */
    private final double[][] min = new double[3][NUM_SENSORS];
    private final double[][] max = new double[3][NUM_SENSORS];
    private final double[][] held = new double[3][NUM_SENSORS];
    private int shown;

    public CmsUnit() {
        super(false);
        resetExtrema();
    }

    @Override
    protected synchronized int read(int function, int address) throws Refused {
        if (function != 3) {
            throw new Refused(ILLEGAL_FUNCTION);
        }
        if (address == ADDR_SHOW) {
            return shown;
        }
        int block = address >> 10, type = (address >> 8) & 3, sensor = address & 0xff;
        if (block > 3 || type > 2 || sensor >= NUM_SENSORS) {
            throw new Refused(ILLEGAL_ADDRESS);
        }
        double[] now = present(sensor);
        for (int t = 0; t < 3; t++) {
            min[t][sensor] = Math.min(min[t][sensor], now[t]);
            max[t][sensor] = Math.max(max[t][sensor], now[t]);
        }
        double value = block == 0 ? now[type] : block == 1 ? min[type][sensor]
                       : block == 2 ? max[type][sensor] : held[type][sensor];
        return (int) Math.round(100 * value);
    }

    @Override
    protected synchronized void write(int address, int value) throws Refused {
        if (address == ADDR_SHOW) {
            shown = value;
        } else if (address != ADDR_TRIGGER) {
            throw new Refused(ILLEGAL_ADDRESS);
        } else if (value == 1) {
            resetExtrema();
        } else if (value == 0x10) {
            for (int s = 0; s < NUM_SENSORS; s++) {
                double[] now = present(s);
                for (int t = 0; t < 3; t++) {
                    held[t][s] = now[t];
                }
            }
        } else {
            throw new Refused(ILLEGAL_VALUE);
        }
    }

    private void resetExtrema() {
        for (int t = 0; t < 3; t++) {
            Arrays.fill(min[t], Double.POSITIVE_INFINITY);
            Arrays.fill(max[t], Double.NEGATIVE_INFINITY);
        }
    }

    /** The RMS, AC and DC currents of a sensor (numbered from 0). */
    private static double[] present(int sensor) {
        String[] set = System.getProperty("org.galvirio.ccs.abb.sensor" + (sensor + 1), "0").split(",");
        double dc = Double.parseDouble(set[0].trim());
        double ac = set.length > 1 ? Double.parseDouble(set[1].trim()) : 0;
        return new double[]{Math.hypot(dc, ac), ac, dc};
    }
}
