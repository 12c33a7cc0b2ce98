package org.galvirio.ccs.drivers.ads.wrapper;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Notification Header structure. An ADS notification is sent using a structure
 * consisting of this header followed by an array containing the data. This
 * class uses byte packing.
 */
public class AdsNotificationHeader extends Structure implements Structure.ByReference {

    /**
     * Packed layout: timestamp at offset 0, handle at 8, sample size at 12. Sample data starts at
     * 16.
     */
    public long nTimeStamp;
    public int hNotification;
    public int cbSampleSize;

    public AdsNotificationHeader(long nTimeStamp, int hNotification, int cbSampleSize) {
        super(Structure.ALIGN_NONE);
        this.nTimeStamp = nTimeStamp;
        this.hNotification = hNotification;
        this.cbSampleSize = cbSampleSize;
    }
    
    public static int headerSize() {
        // Must equal the packed size of the three fields, because notificationHandler reads sample
        // data from this offset.
        return 8 + 4 + 4;
    }

    public AdsNotificationHeader() {
        super(Structure.ALIGN_NONE);
        this.nTimeStamp = 0;
        this.hNotification = 0;
        this.cbSampleSize = 0;
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("nTimeStamp", "hNotification",
                "cbSampleSize");
    }

}
