package org.galvirio.ccs.drivers.lighthouse;

import java.util.EnumSet;
import java.util.Set;

/**
 * The bits of the device flags register.
 */
public enum DeviceFlag {

    RUNNING(1), SAMPLING(2), DATA(4), ERROR(8);

    private final int mask;

    DeviceFlag(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }

    /** The lower-case name with a closing '!', as flags are shown. */
    @Override
    public String toString() {
        return name().toLowerCase() + "!";
    }

    public static Set<DeviceFlag> flagsFromMask(int mask) {
        Set<DeviceFlag> flags = EnumSet.noneOf(DeviceFlag.class);
        for (DeviceFlag flag : values()) {
            if ((mask & flag.mask) != 0) {
                flags.add(flag);
            }
        }
        return flags;
    }
}
