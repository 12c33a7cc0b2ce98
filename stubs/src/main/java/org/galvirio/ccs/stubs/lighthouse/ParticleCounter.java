// Stand-in for the Lighthouse particle counter at the far end of an FTDI adapter or serial line
// (Modbus ASCII, slave any): no counter is attached here. Its six particle channels count the
// properties org.galvirio.ccs.lighthouse.counts = "<c0.3>,<c0.5>,<c1.0>,<c2.5>,<c5.0>,<c10.0>" in
// every one-second sample (0 when unset); its temperature (F) and humidity (%) are the properties
// org.galvirio.ccs.lighthouse.temp and .humid (68 and 40 when unset). While running (command 11 to
// 12) it stores a record per whole second; a record holds its start time, duration, location
// number, flags (alarm when a count reaches the threshold of a channel whose alarm is enabled),
// the counts and the environment, and is read through the input registers once its index is
// written. Commands 3 (clear the records) and 13 (set the clock to the data-set registers)
// act at once; the channel enables, alarm thresholds, location index and clock read back.
package org.galvirio.ccs.stubs.lighthouse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.stubs.serial.ModbusDevice;

public class ParticleCounter extends ModbusDevice {

    private static final String MODEL = "STAND-IN 3016";
    private static final String[] LOCATIONS = {"ROOM 1", "ROOM 2"};
    private static final int NUM_COUNTERS = 6;
    private static final int TEMP = 16;
    private static final int HUMID = 17;

    private final Map<Integer, Integer> holding = new HashMap<>();
    private final List<int[]> records = new ArrayList<>();
    private long clockOffset;
    private long runStart = -1;

    public ParticleCounter() {
        super(true);
        holding.put(0, 1);
        putString(14, 8, MODEL);
        holding.put(0x19, 1);
        holding.put(0xc6, LOCATIONS.length);
        for (int j = 0; j < LOCATIONS.length; j++) {
            putString(0xc7 + 4 * j, 4, LOCATIONS[j]);
        }
        for (int j = 0; j <= HUMID; j++) {
            String[] type = j < NUM_COUNTERS ? new String[]{"CNT", "#"} : j == TEMP ? new String[]{"TEMP", "F"}
                            : j == HUMID ? new String[]{"RH", "%"} : null;
            if (type != null) {
                putString(1008 + 2 * j, 2, type[0]);
                putString(2008 + 2 * j, 2, type[1]);
                holding.put(3009 + 2 * j, 1);
            }
        }
    }

    @Override
    protected synchronized int read(int function, int address) throws Refused {
        record();
        if (function == 4) {
            int index = holding.getOrDefault(24, 0);
            if (address >= 76) {
                throw new Refused(ILLEGAL_ADDRESS);
            }
            return index < records.size() ? records.get(index)[address] : 0;
        }
        switch (address) {
        case 2:
            return (runStart >= 0 ? 3 : 0) | (records.isEmpty() ? 0 : 4);
        case 23:
            return records.size();
        case 0x1a:
            return (int) (now() >> 16) & 0xffff;
        case 0x1b:
            return (int) now() & 0xffff;
        default:
            return holding.getOrDefault(address, 0);
        }
    }

    @Override
    protected synchronized void write(int address, int value) throws Refused {
        record();
        if (address == 1) {
            switch (value) {
            case 3: records.clear(); break;
            case 11: runStart = runStart >= 0 ? runStart : now(); break;
            case 12: runStart = -1; break;
            case 13: clockOffset = ((long) holding.getOrDefault(0x22, 0) << 16 | holding.getOrDefault(0x23, 0))
                                   - System.currentTimeMillis() / 1000; break;
            default: throw new Refused(ILLEGAL_VALUE);
            }
        } else if (address == 0x19 && (value < 1 || value > LOCATIONS.length)) {
            throw new Refused(ILLEGAL_VALUE);
        } else if (address == 24 || address == 0x19 || address == 0x22 || address == 0x23
                   || address >= 3008 && address < 3008 + 2 * (HUMID + 1)
                   || address >= 5008 && address < 5008 + 2 * NUM_COUNTERS) {
            holding.put(address, value);
        } else {
            throw new Refused(ILLEGAL_ADDRESS);
        }
    }

    /** Stores a record for each whole second run since the last one. */
    private void record() {
        while (runStart >= 0 && now() - runStart >= 1) {
            int[] rec = new int[76];
            putInt(rec, 0, runStart);
            putInt(rec, 2, 1);
            putInt(rec, 4, holding.get(0x19));
            String[] counts = System.getProperty("org.galvirio.ccs.lighthouse.counts", "").split(",");
            boolean alarm = false;
            for (int j = 0; j < NUM_COUNTERS; j++) {
                long count = j < counts.length && !counts[j].isBlank() ? Long.parseLong(counts[j].trim()) : 0;
                putInt(rec, 8 + 2 * j, count);
                alarm |= (holding.getOrDefault(3009 + 2 * j, 0) & 2) != 0
                         && count >= ((long) holding.getOrDefault(5008 + 2 * j, 0) << 16 | holding.getOrDefault(5009 + 2 * j, 0));
            }
            putInt(rec, 6, 3 | (alarm ? 16 : 0));
            putFloat(rec, 40, System.getProperty("org.galvirio.ccs.lighthouse.temp", "68"));
            putFloat(rec, 42, System.getProperty("org.galvirio.ccs.lighthouse.humid", "40"));
            records.add(rec);
            runStart++;
        }
    }

    /** The device clock, in epoch seconds. */
    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    private void putString(int address, int nreg, String text) {
        for (int j = 0; j < nreg; j++) {
            int hi = 2 * j < text.length() ? text.charAt(2 * j) : 0;
            int lo = 2 * j + 1 < text.length() ? text.charAt(2 * j + 1) : 0;
            holding.put(address + j, hi << 8 | lo);
        }
    }

    /** A 32-bit value, high word first. */
    private static void putInt(int[] regs, int address, long value) {
        regs[address] = (int) (value >> 16) & 0xffff;
        regs[address + 1] = (int) value & 0xffff;
    }

    /** A float, low word first. */
    private static void putFloat(int[] regs, int address, String value) {
        int bits = Float.floatToIntBits(Float.parseFloat(value.trim()));
        regs[address] = bits & 0xffff;
        regs[address + 1] = bits >>> 16;
    }
}
