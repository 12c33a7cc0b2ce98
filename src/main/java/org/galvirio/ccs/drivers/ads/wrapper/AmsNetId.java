/*
 * Maps the NetId's six bytes to the native structure with no alignment padding. Equality and
 * hashing follow the byte contents. toString prints each byte unsigned, joined by dots.
 */
package org.galvirio.ccs.drivers.ads.wrapper;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * An AMS NetId: six bytes, written a.b.c.d.e.f.
 */
public class AmsNetId extends Structure {

    public byte[] b = new byte[6];

    public AmsNetId() {
        super(Structure.ALIGN_NONE);
    }

    public AmsNetId(int b0, int b1, int b2, int b3, int b4, int b5) {
        super(Structure.ALIGN_NONE);
        b = new byte[]{(byte) b0, (byte) b1, (byte) b2, (byte) b3, (byte) b4, (byte) b5};
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("b");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < b.length; j++) {
            // Masking with 0xff prints bytes above 127 as 128 to 255 instead of negative numbers.
            sb.append(j == 0 ? "" : ".").append(b[j] & 0xff);
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(b);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AmsNetId && Arrays.equals(b, ((AmsNetId) obj).b);
    }
}
