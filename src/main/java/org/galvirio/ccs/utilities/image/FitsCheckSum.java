package org.galvirio.ccs.utilities.image;

/**
 * The FITS checksum: the 32-bit ones'-complement sum of the bytes taken as big-endian words. An
 * HDU whose CHECKSUM keyword is right sums to 0xFFFFFFFF (negative zero), and so does a file of
 * such HDUs.
 */
public final class FitsCheckSum {

    private FitsCheckSum() {
    }

    public static long checksum(byte[] data) {
        return nom.tam.fits.utilities.FitsCheckSum.checksum(data);
    }
}
