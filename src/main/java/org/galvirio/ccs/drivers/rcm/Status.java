/*
 * Gives named access to the word array that StatusSet reads in one block: six single status words
 * at indices 0-5, then 16 receive counts at 6-21 and 16 transmit counts at 22-37. The count
 * getters return copies; the array itself is kept as passed in.
 */
package org.galvirio.ccs.drivers.rcm;

/**
 * The contents of an RCM status block.
 */
public class Status {

    public static final int NUM_VCS = 16;

    final int[] words;

    Status(int[] words) {
        this.words = words;
    }

    public int getVersion() { return words[0]; }

    public int getLinkStatus() { return words[1]; }

    public int getCellErrorCount() { return words[2]; }

    public int getLinkDownCount() { return words[3]; }

    public int getLinkErrorCount() { return words[4]; }

    public int getVcBufferStatus() { return words[5]; }

    public int[] getVcRxCounts() {
        return java.util.Arrays.copyOfRange(words, 6, 6 + NUM_VCS);
    }

    public int[] getVcTxCounts() {
        return java.util.Arrays.copyOfRange(words, 6 + NUM_VCS, 6 + 2 * NUM_VCS);
    }
}
