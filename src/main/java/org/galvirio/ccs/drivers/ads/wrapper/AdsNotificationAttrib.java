/*
 * Holds the four int parameters handed to native code when an ADS notification is registered, laid
 * out by JNA without padding in the order getFieldOrder gives. Both constructors fix that
 * alignment before setting fields, and equals and hashCode use the same four values, so equal
 * settings compare and hash alike.
 */
package org.galvirio.ccs.drivers.ads.wrapper;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * ADS Notification Attribute structure. It is used to pass on parameters when
 * registering an ADS notification. This version is for platforms where 4
 * bytes are allocated for n(Max)Delay. This class uses byte packing.
 */
public class AdsNotificationAttrib extends Structure {

    public int cbLength;
    public int nTransMode;
    public int nMaxDelay;
    public int nCycleTime;

    public AdsNotificationAttrib(int cbLength, int nTransMode, int nMaxDelay, int nCycleTime) {
        // ALIGN_NONE goes to super before any field is set, so the native block is four ints back
        // to back, 16 bytes in all.
        super(Structure.ALIGN_NONE);
        this.cbLength = cbLength;
        this.nTransMode = nTransMode;
        this.nMaxDelay = nMaxDelay;
        this.nCycleTime = nCycleTime;
    }

    public AdsNotificationAttrib() {
        super(Structure.ALIGN_NONE);
        this.cbLength = 0;
        this.nTransMode = 0;
        this.nMaxDelay = 0;
        this.nCycleTime = 0;
    }

    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out native memory in this listed order, and each name must match a public field
        // exactly.
        return Arrays.asList("cbLength", "nTransMode",
                "nMaxDelay", "nCycleTime");
    }

    @Override
    public int hashCode() {
        // Each field is folded in with multiplier 17 from seed 5; with all fields zero the result
        // is 5 * 17^4 = 417605.
        int hash = 5;
        hash = 17 * hash + this.cbLength;
        hash = 17 * hash + this.nTransMode;
        hash = 17 * hash + this.nMaxDelay;
        hash = 17 * hash + this.nCycleTime;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AdsNotificationAttrib other = (AdsNotificationAttrib) obj;
        if (this.cbLength != other.cbLength) {
            return false;
        }
        if (this.nTransMode != other.nTransMode) {
            return false;
        }
        if (this.nMaxDelay != other.nMaxDelay) {
            return false;
        }
        if (this.nCycleTime != other.nCycleTime) {
            return false;
        }
        return true;
    }
}
