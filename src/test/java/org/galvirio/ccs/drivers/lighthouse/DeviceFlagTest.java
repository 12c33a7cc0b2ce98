/*
 * JUnit tests check three things about DeviceFlag: each constant's text, that each mask is one
 * distinct bit, and that flagsFromMask maps masks back to the matching flag sets. The tests share
 * no state and can run in any order.
 */
package org.galvirio.ccs.drivers.lighthouse;

import java.util.EnumSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.Test;

public class DeviceFlagTest {

    public DeviceFlagTest() {
    }

    /**
     * Test of toString method, of class DeviceFlag.
     */
    @Test
    public void testToString() {
        System.out.println("toString");
        // The values are joined with no separator, so both the order of values() and each
        // constant's exact text decide the match.
        String expected = "running!sampling!data!error!";
        String result = Stream.of(DeviceFlag.values())
                .map(DeviceFlag::toString)
                .collect(Collectors.joining());
        Assert.assertEquals(expected, result);
    }

    /**
     * Test of getMask method, of class DeviceFlag.
     */
    @Test
    public void testGetMask() {
        System.out.println("getMask");
        Stream.of(DeviceFlag.values()).forEach(x->{
            Assert.assertEquals("Mask for "+x+" is not single-bit",1,Integer.bitCount(x.getMask()));
        });
        // A one-element array lets the lambda update the running OR. A mask that repeats an
        // earlier bit leaves the OR unchanged and fails.
        int[] ored={0};
        Stream.of(DeviceFlag.values()).forEach(x->{
            int previous=ored[0];
            ored[0]|=x.getMask();
            Assert.assertNotEquals("Mask for "+x+" is not unique",previous,ored[0]);
        });
    }

    @Test
    public void testFlagsFromMask() {
        System.out.println("flagsFromMask");
        Assert.assertEquals("Zero mask yields non-empty result",EnumSet.noneOf(DeviceFlag.class),DeviceFlag.flagsFromMask(0));
        int allMask=Stream.of(DeviceFlag.values()).mapToInt(DeviceFlag::getMask).reduce(0,(x,y)->x|y);
        Assert.assertEquals("Complete mask yields incomplete result",EnumSet.allOf(DeviceFlag.class),DeviceFlag.flagsFromMask(allMask));
        Stream.of(DeviceFlag.values()).forEach(x->{
            // Each single-bit mask must map back to exactly its own flag.
            Assert.assertEquals("Wrong result for "+x,EnumSet.of(x),DeviceFlag.flagsFromMask(x.getMask()));
        });
    }

}
