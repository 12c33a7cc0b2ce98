package org.galvirio.ccs.drivers.lighthouse;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * The bits of a data record's status word: the device state while the record was taken.
 */
public enum RecordFlag implements Serializable {

    RUNNING(1), SAMPLING(2), DATA(4), ERROR(8), ALARM(16);

    private final int mask;

    RecordFlag(int mask) {
        this.mask = mask;
    }

    public static Set<RecordFlag> flagsFromMask(int mask) {
        Set<RecordFlag> flags = EnumSet.noneOf(RecordFlag.class);
        for (RecordFlag flag : values()) {
            if ((mask & flag.mask) != 0) {
                flags.add(flag);
            }
        }
        return flags;
    }
}
