package org.galvirio.ccs.drivers.ad;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;

/**
 * The AD7794 ADC evaluation board: the chip's registers over the board's SPI bus, conversions
 * in volts and calibration.
 *
 * Registers: 0 status, 1 mode, 2 configuration, 3 data, 4 id, 5 I/O, 6 offset, 7 full scale.
 * Mode bits: 15-13 conversion mode, 12 power switch, 7-6 clock source, 3-0 update rate.
 * Configuration bits: 12 unipolar, 10-8 gain, 7-6 reference, 5 reference detection, 4 buffered,
 * 3-0 channel.
 */
public class Ad7794Eval extends SpiBus {

    public static final int REG_STATUS = 0, REG_MODE = 1, REG_CONFIG = 2, REG_DATA = 3, REG_ID = 4,
                            REG_IO = 5, REG_OFFSET = 6, REG_SCALE = 7;
    public static final int OPT_CONFIG = 1, OPT_SINGLE = 2, OPT_IMMED = 4;
    public static final int CHAN_TEMP = 6, CHAN_VDD = 7, CHAN_THERM = 1;
    public static final int MODE_SINGLE = 1, MODE_IDLE = 2, MODE_CALIB = 4;
    public static final int REF_INTERNAL = 2;
    private static final int[] REG_SIZES = {1, 2, 2, 3, 1, 1, 3, 3};
    private static final double INT_REF = 1.17, EXT_REF = 2.5;
    private static final double TEMP_SENS = 0.81e-3, VDD_ATTEN = 6, THERM_REF_OHMS = 10000;
    private static final int READY_WAIT = 1000;

    private int savedConfig = -1;

    @Override
    public int commReg(int regnum, boolean read) {
        return (read ? 0x40 : 0) | ((regnum & 7) << 3);
    }

    public int[] getRegSizes() {
        return REG_SIZES.clone();
    }

    public int readRegister(int regnum) throws DriverException {
        int value = readRegister(regnum, REG_SIZES[regnum & 7]);
        if (debug) {
            System.out.format("Read register %d: %x%n", regnum, value);
        }
        return value;
    }

    public void writeRegister(int regnum, int value) throws DriverException {
        if (debug) {
            System.out.format("Write register %d: %x%n", regnum, value);
        }
        writeRegister(regnum, REG_SIZES[regnum & 7], value);
    }

    /** Resets the chip's serial interface and registers (32 ones on the bus); off does nothing. */
    public void setReset(boolean on) throws DriverException {
        if (on) {
            writeRegister(REG_SCALE, 4, -1);
        }
    }

    /** Idle, internal clock, 16.7 Hz; bipolar, gain 1, internal reference, buffered, channel 1. */
    public void setupStandard() throws DriverException {
        setReset(true);
        writeRegister(REG_MODE, (MODE_IDLE << 13) | 0x0a);
        writeRegister(REG_CONFIG, (REF_INTERNAL << 6) | 0x10);
    }

    public int getStatus() throws DriverException {
        return readRegister(REG_STATUS);
    }

    public void setChannel(int chan) throws DriverException { setField(REG_CONFIG, 0, 0xf, chan); }
    public int getChannel() throws DriverException { return getField(REG_CONFIG, 0, 0xf); }
    public void setConvMode(int mode) throws DriverException { setField(REG_MODE, 13, 7, mode); }
    public int getConvMode() throws DriverException { return getField(REG_MODE, 13, 7); }
    public void setConvRate(int rate) throws DriverException { setField(REG_MODE, 0, 0xf, rate); }
    public int getConvRate() throws DriverException { return getField(REG_MODE, 0, 0xf); }
    public void setClockSource(int clock) throws DriverException { setField(REG_MODE, 6, 3, clock); }
    public int getClockSource() throws DriverException { return getField(REG_MODE, 6, 3); }
    public void setGain(int gain) throws DriverException { setField(REG_CONFIG, 8, 7, gain); }
    public int getGain() throws DriverException { return getField(REG_CONFIG, 8, 7); }
    public void setRefSelect(int ref) throws DriverException { setField(REG_CONFIG, 6, 3, ref); }
    public int getRefSelect() throws DriverException { return getField(REG_CONFIG, 6, 3); }
    public void setRefDetect(boolean on) throws DriverException { setField(REG_CONFIG, 5, 1, on ? 1 : 0); }
    public boolean isRefDetect() throws DriverException { return getField(REG_CONFIG, 5, 1) != 0; }
    public void setBuffered(boolean on) throws DriverException { setField(REG_CONFIG, 4, 1, on ? 1 : 0); }
    public boolean isBuffered() throws DriverException { return getField(REG_CONFIG, 4, 1) != 0; }
    public void setUnipolar(boolean on) throws DriverException { setField(REG_CONFIG, 12, 1, on ? 1 : 0); }
    public boolean isUnipolar() throws DriverException { return getField(REG_CONFIG, 12, 1) != 0; }
    public void setPowerSwitch(boolean on) throws DriverException { setField(REG_MODE, 12, 1, on ? 1 : 0); }
    public boolean isPowerSwitch() throws DriverException { return getField(REG_MODE, 12, 1) != 0; }

    /**
     * Converts a channel and returns volts. Options: OPT_CONFIG selects the channel first (it is
     * also selected when another one is), OPT_SINGLE starts a single conversion, OPT_IMMED reads
     * the data register without waiting for the conversion to be ready.
     */
    public double readAdc(int chan, int options) throws DriverException {
        if ((options & OPT_CONFIG) != 0 || getChannel() != chan) {
            setChannel(chan);
        }
        if ((options & OPT_SINGLE) != 0) {
            setConvMode(MODE_SINGLE);
        }
        if ((options & OPT_IMMED) == 0) {
            waitReady();
        }
        int config = readRegister(REG_CONFIG);
        int code = readRegister(REG_DATA);
        double vref = ((config >> 6) & 3) == REF_INTERNAL ? INT_REF : EXT_REF;
        double gain = 1 << ((config >> 8) & 7);
        double frac = (config & 0x1000) != 0 ? code / 16777216.0 : code / 8388608.0 - 1;
        return frac * vref / gain;
    }

    /** The chip temperature, in degrees C. */
    public double readTemperature(int options) throws DriverException {
        return readAdc(CHAN_TEMP, options) / TEMP_SENS - 273.15;
    }

    /** The supply voltage, from its attenuated monitor channel. */
    public double readVdd(int options) throws DriverException {
        return readAdc(CHAN_VDD, options) * VDD_ATTEN;
    }

    /** Sets up the thermistor channel: unipolar, measured against external reference 1. */
    public void setupThermistor() throws DriverException {
        savedConfig = readRegister(REG_CONFIG);
        writeRegister(REG_CONFIG, 0x1000 | 0x10 | CHAN_THERM);
    }

    /** The thermistor resistance in ohms, from its ratio to the reference resistor. */
    public double readThermistor(int options) throws DriverException {
        return readAdc(CHAN_THERM, options) / EXT_REF * THERM_REF_OHMS;
    }

    public void cleanupThermistor() throws DriverException {
        if (savedConfig >= 0) {
            writeRegister(REG_CONFIG, savedConfig);
            savedConfig = -1;
        }
    }

    /**
     * Calibrates a channel: type 0 internal offset, 1 internal scale, 2 external offset, 3
     * external scale. Returns the new offset or scale.
     */
    public int calibrate(int chan, int type) throws DriverException {
        setChannel(chan);
        setConvMode(MODE_CALIB + (type & 3));
        waitReady();
        return readRegister((type & 1) == 0 ? REG_OFFSET : REG_SCALE);
    }

    /** Returns the offset and scale of a channel. */
    public int[] getCalibration(int chan) throws DriverException {
        setChannel(chan);
        return new int[]{readRegister(REG_OFFSET), readRegister(REG_SCALE)};
    }

    private void waitReady() throws DriverException {
        long end = System.currentTimeMillis() + READY_WAIT;
        while ((getStatus() & 0x80) != 0) {
            if (System.currentTimeMillis() > end) {
                throw new DriverTimeoutException("ADC conversion not ready");
            }
        }
    }

    private void setField(int reg, int shift, int mask, int value) throws DriverException {
        updateRegister(reg, REG_SIZES[reg], mask << shift, value << shift);
    }

    private int getField(int reg, int shift, int mask) throws DriverException {
        return (readRegister(reg) >> shift) & mask;
    }
}
