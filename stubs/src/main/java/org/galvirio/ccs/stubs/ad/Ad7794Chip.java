// Stand-in for the AD7794 ADC chip, on the SPI bus of the stand-in evaluation board (Ad7794Board):
// no chip can be had here. Each transfer is a communication byte (bit 6 read, bits 5-3 register)
// and the data bytes, most significant first. The mode, configuration, I/O, offset and full-scale
// registers keep what is written; the status, data and ID registers are read only. 32 ones in a
// row reset the registers. Conversions are ideal and instant, from fixed inputs: AIN1 to AIN6
// 0.1 V to 0.6 V, the temperature sensor 0.81 mV/K at 25 C, the supply monitor 3.3 V / 6; the
// references are 1.17 V inside and 2.5 V outside. Continuous mode converts at each data read;
// single mode converts once and goes idle; calibration modes finish at once, leave the offset and
// scale as they are and go idle.
package org.galvirio.ccs.stubs.ad;

public class Ad7794Chip {

    private static final double[] INPUTS = {0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 298.15 * 0.81e-3, 3.3 / 6};
    private static final int[] RESET_VALUES = {0, 0x000a, 0x0710, 0, 0x0f, 0, 0x800000, 0x500000};
    private static final int MODE = 1, CONFIG = 2, DATA = 3, ID = 4, STATUS = 0;

    private final int[] regs = RESET_VALUES.clone();
    private boolean ready, error;
    private int convChan;

    /** One SPI transfer: returns the bytes the chip sends while these are sent. */
    public synchronized byte[] transfer(byte[] din) {
        byte[] dout = new byte[din.length];
        for (int j = 0, ones = 0; j < din.length; j++) {
            ones = din[j] == -1 ? ones + 8 : 0;
            if (ones == 32) {
                System.arraycopy(RESET_VALUES, 0, regs, 0, regs.length);
                ready = false;
                return dout;
            }
        }
        int reg = (din[0] >> 3) & 7;
        if ((din[0] & 0x40) != 0) {
            int value = read(reg);
            for (int j = din.length - 1; j > 0; j--, value >>= 8) {
                dout[j] = (byte) value;
            }
        } else if (reg != STATUS && reg != DATA && reg != ID) {
            int value = 0;
            for (int j = 1; j < din.length; j++) {
                value = (value << 8) | (din[j] & 0xff);
            }
            regs[reg] = value;
            if (reg == MODE && (mode() == 1 || mode() >= 4)) {
                if (mode() == 1) {
                    convert();
                }
                ready = true;
                regs[MODE] = (value & 0x1fff) | (2 << 13);
            }
        }
        return dout;
    }

    private int read(int reg) {
        if (reg == STATUS) {
            return (ready || mode() == 0 ? 0 : 0x80) | (error ? 0x40 : 0) | 8 | (convChan & 7);
        }
        if (reg == DATA) {
            if (mode() == 0) {
                convert();
            }
            ready = false;
        }
        return regs[reg];
    }

    private int mode() {
        return (regs[MODE] >> 13) & 7;
    }

    private void convert() {
        int config = regs[CONFIG];
        convChan = config & 0xf;
        double volts = convChan < INPUTS.length ? INPUTS[convChan] : 0;
        double frac = volts * (1 << ((config >> 8) & 7)) / (((config >> 6) & 3) == 2 ? 1.17 : 2.5);
        double code = (config & 0x1000) != 0 ? frac * 0x1000000 : (frac + 1) * 0x800000;
        error = code < 0 || code > 0xffffff;
        regs[DATA] = (int) Math.max(0, Math.min(0xffffff, code));
        ready = true;
    }
}
