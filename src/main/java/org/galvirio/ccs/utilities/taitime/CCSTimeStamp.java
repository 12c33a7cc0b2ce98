/*
 * Wraps an Instant in an unchangeable, serializable timestamp made from the current clock, epoch
 * milliseconds or a given instant. Ordering, equality, hashing and text all use that instant, and
 * a TAI value is derived from it by a fixed offset.
 */
package org.galvirio.ccs.utilities.taitime;

import java.io.Serializable;
import java.time.Instant;

/** A point in time carried by bus messages and data, kept as a UTC instant. */
public class CCSTimeStamp implements Serializable, Comparable<CCSTimeStamp> {

    private static final long serialVersionUID = 1L;
    private final Instant utc;

    private CCSTimeStamp(Instant utc) {
        this.utc = utc;
    }

    public static CCSTimeStamp currentTime() {
        return new CCSTimeStamp(Instant.now());
    }

    /**
     * Uses the given milliseconds, not the clock, whatever the name says.
     */
    public static CCSTimeStamp currentTimeFromMillis(long millis) {
        return new CCSTimeStamp(Instant.ofEpochMilli(millis));
    }

    public static CCSTimeStamp currentTimeFromInstant(Instant instant) {
        return new CCSTimeStamp(instant);
    }

    public Instant getUTCInstant() {
        return utc;
    }

    /** TAI seconds since 1970: UTC, which TAI is 37 s ahead of. */
    public double getTAIDouble() {
        // Whole seconds plus the nanosecond fraction plus 37; for example, 1.5 s past the epoch
        // gives 38.5.
        return utc.getEpochSecond() + utc.getNano() / 1e9 + 37;
    }

    @Override
    public int compareTo(CCSTimeStamp o) {
        return utc.compareTo(o.utc);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CCSTimeStamp && ((CCSTimeStamp) o).utc.equals(utc);
    }

    @Override
    public int hashCode() {
        return utc.hashCode();
    }

    @Override
    public String toString() {
        return utc.toString();
    }
}
