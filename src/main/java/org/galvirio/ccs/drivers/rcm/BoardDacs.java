package org.galvirio.ccs.drivers.rcm;

/**
 * The board DACs: two DACs of eight 12-bit channels. A value set is loaded into its DAC at once.
 */
public class BoardDacs {

    public static final int REG_DACS = 0x400000;
    public static final int REG_DAC_LOAD = 0x400100;
    public static final int NUM_DACS = 2;
    public static final int NUM_CHANS = 8;

    private final BaseSet bss;

    public BoardDacs(BaseSet bss) {
        this.bss = bss;
    }

    public void set(int dac, int chan, int value) throws RcmException {
        if (dac < 0 || dac >= NUM_DACS || chan < 0 || chan >= NUM_CHANS) {
            throw new RcmException("Invalid DAC or channel number");
        }
        bss.write(REG_DACS + NUM_CHANS * dac + chan, value & 0xfff);
        bss.write(REG_DAC_LOAD, 1 << dac);
    }
}
