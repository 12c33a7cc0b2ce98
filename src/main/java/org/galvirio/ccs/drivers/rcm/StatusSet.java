/*
 * Reads the whole status block, 6 + 2 * 16 = 38 words from REG_STATUS, in one register read and
 * wraps it in a Status.
 */
package org.galvirio.ccs.drivers.rcm;

/**
 * The RCM status register set.
 */
public class StatusSet {

    public static final int REG_STATUS = 0x800000;

    private final BaseSet bss;

    public StatusSet(BaseSet bss) {
        this.bss = bss;
    }

    public Status readStatus() throws RcmException {
        int[] words = new int[6 + 2 * Status.NUM_VCS];
        bss.read(REG_STATUS, words);
        return new Status(words);
    }
}
