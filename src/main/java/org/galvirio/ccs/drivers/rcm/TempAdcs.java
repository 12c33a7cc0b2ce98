package org.galvirio.ccs.drivers.rcm;

/**
 * The board temperature ADCs, in degrees C (1/128 degree per count).
 */
public class TempAdcs extends AdcSet {

    public static final int REG_TEMP_ADCS = 0x600010;
    public static final int NUM_TEMP_ADCS = 10;

    public TempAdcs(BaseSet bss) {
        super(bss, REG_TEMP_ADCS, NUM_TEMP_ADCS, 1f / 128);
    }
}
