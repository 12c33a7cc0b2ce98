/*
 * Pairs a key with a value of any type and a time stamp. The short constructor stamps the pair
 * with the time it is built, so the time is creation time unless the caller passes one.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/** One named value published by an agent, with the time it was taken. */
public class KeyValueData implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String key;
    /**
     * Kept as given; serializing the pair fails with NotSerializableException if this value is not
     * serializable.
     */
    private final Object value;
    private final CCSTimeStamp timeStamp;

    public KeyValueData(String key, Object value) {
        this(key, value, CCSTimeStamp.currentTime());
    }

    public KeyValueData(String key, Object value, CCSTimeStamp timeStamp) {
        this.key = key;
        this.value = value;
        this.timeStamp = timeStamp;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public CCSTimeStamp getCCSTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
