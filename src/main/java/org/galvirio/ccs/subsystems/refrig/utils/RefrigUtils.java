/*
 * Tests whether a given bit of a channel state word is set, and treats a negative bit number as
 * within limits.
 */
package org.galvirio.ccs.subsystems.refrig.utils;

public class RefrigUtils {

    public static boolean isChannelWithinLimits(int channelStateBitNum, int state) {

        if (channelStateBitNum < 0) {
            //negative bit number, so treat as within limits
            return true;
        }
        if (getIntegerBit(state, channelStateBitNum) > 0) {
            return true;
        } else {
            return false;
        }

    }

    private static int getIntegerBit(int value, int position) {

        // Java uses only the low five bits of an int shift count, so position 33 tests bit 1.
        int constant = 1 << position;
        return (((value & constant) != 0) ? 1 : 0);

    }

}
