/*
 * Checks that TestRegOld's write command writes only its non-null values, read back through a
 * BaseSet opened on the same ID 7.
 */
package org.galvirio.ccs.drivers.rcm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

public class TestRegOldTest {

    private static final int CMD_CONNECT = 0, CMD_WRITE = 3;

    @Test
    public void writeCommandWritesOnlyTheValuesGiven() throws Exception {
        BaseSet bset = new BaseSet();
        bset.open(7);
        bset.write(0x12, 99);
        TestRegOld test = new TestRegOld();
        test.dispatch(CMD_CONNECT, 1, new Object[]{7, null});
        // Two values at 0x10, then nulls, so 0x12 keeps the 99 written earlier.
        test.dispatch(CMD_WRITE, 7, new Object[]{0x10, 5, 6, null, null, null, null, null, null});
        int[] values = new int[3];
        bset.read(0x10, values);
        assertArrayEquals(new int[]{5, 6, 99}, values);
    }
}
