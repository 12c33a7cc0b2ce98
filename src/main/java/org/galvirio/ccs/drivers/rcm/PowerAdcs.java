package org.galvirio.ccs.drivers.rcm;

/**
 * The board power ADCs: voltages (V) and currents (A), in pairs, 1 mV or 1 mA per count.
 */
public class PowerAdcs extends AdcSet {

    public static final int REG_POWER_ADCS = 0x600000;
    public static final int NUM_POWER_ADCS = 12;

    public PowerAdcs(BaseSet bss) {
        super(bss, REG_POWER_ADCS, NUM_POWER_ADCS, 0.001f);
    }
}
