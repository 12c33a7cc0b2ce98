/*
 * JUnit 4 tests that pin down the expected results of static helpers in FcsUtils: setting or
 * clearing one bit of a word, checking socket names, reading unsigned 8- and 16-bit values as
 * signed, stepping a value toward a target, and mapping a byte number to an index and subindex
 * pair. Each test builds its own inputs as locals and calls FcsUtils directly, so the tests share
 * no state and need no order. Valid inputs are checked with Assert.assertEquals. Invalid ones must
 * throw IllegalArgumentException, and an Assert.fail placed right after the call turns a missing
 * exception into a failure.
 */
package org.galvirio.ccs.subsystems.fcs.utils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;

public class FcsUtilsTest extends CcsTestCaseTemplate {

    public FcsUtilsTest() {
    }

    /**
     * The four lifecycle hooks in this class have empty bodies, so any fixture a test uses is
     * created inside the test method itself.
     */
    @BeforeClass
    public static void setUpClass() {
    }

    @AfterClass
    public static void tearDownClass() {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    @Test
    public void testForce2zero() {
        System.out.println("force2zero");

        // force2zero(word, bit) is expected to clear exactly one bit and keep the others: clearing
        // bit 15 of 0xFFFF leaves 0x7FFF.
        Assert.assertEquals(0x7fff, FcsUtils.force2zero(0xFFFF, 15));
        Assert.assertEquals(0, FcsUtils.force2zero(0x0000, 15));
        Assert.assertEquals(0, FcsUtils.force2zero(0x0000, 15));
        // Bit 15 is already clear in 0x00FF and 0x7FFF, so these words must come back unchanged
        // rather than toggled.
        Assert.assertEquals(0x00FF, FcsUtils.force2zero(0x00FF, 15));
        Assert.assertEquals(0x00FF, FcsUtils.force2zero(0x00FF, 15));
        Assert.assertEquals(0x7FFF, FcsUtils.force2zero(0x7FFF, 15));
        // The top nibble of 0xAFFF is binary 1010, so bits 15 and 13 are set; clearing bit 15
        // leaves binary 0010, which gives 0x2FFF.
        Assert.assertEquals(0x2fff, FcsUtils.force2zero(0xAFFF, 15));
        Assert.assertEquals(0x7F00, FcsUtils.force2zero(0xFF00, 15));
        // Bit 0 is the lowest bit, so clearing it turns 0xFF01 into 0xFF00.
        Assert.assertEquals(0xFF00, FcsUtils.force2zero(0xFF01, 0));

        // check bits 0 to 14 of a zero word
        for (int i = 0; i < 15; i++) {
            // Clearing any of bits 0 to 14 of zero must still give zero.
            Assert.assertEquals(0x0000, FcsUtils.force2zero(0x0000, i));
        }

        Assert.assertEquals(0, FcsUtils.force2zero(0x00000001, 0));
        // Bit 1 of 1 is already clear, so 1 comes back unchanged, whereas clearing bit 1 of 2
        // below yields 0.
        Assert.assertEquals("UNE.force2zero(1)=3", 1, FcsUtils.force2zero(0x00000001, 1));
        // Bit 0 of 2 is clear, so 2 is returned as it is.
        Assert.assertEquals(2, FcsUtils.force2zero(0x00000002, 0));
        Assert.assertEquals("DEUX.force2zero(1)=0", 0, FcsUtils.force2zero(0x00000002, 1));

    }

    @Test
    public void testForce2one() {
        System.out.println("force2one");
        
        // force2one(word, bit) sets one bit: bit 15 leaves 0xFFFF as it is, turns 0 into 0x8000
        // and turns 0x00FF into 0x80FF.
        Assert.assertEquals(0xFFFF, FcsUtils.force2one(0xFFFF, 15));
        Assert.assertEquals(0x8000, FcsUtils.force2one(0x0000, 15));
        Assert.assertEquals(0x80FF, FcsUtils.force2one(0x00FF, 15));
        Assert.assertEquals(0xFFFF, FcsUtils.force2one(0x7FFF, 15));
        // 0xAFFF and 0xFF00 already have bit 15 set, so they must come back unchanged.
        Assert.assertEquals(0xafff, FcsUtils.force2one(0xAFFF, 15));
        Assert.assertEquals(0xFF00, FcsUtils.force2one(0xFF00, 15));
        Assert.assertEquals(0x0001, FcsUtils.force2one(0x0000, 0));
        // Setting bit 0 of 0xFF00 adds 1, giving 0xFF01.
        Assert.assertEquals(0xFF01, FcsUtils.force2one(0xFF00, 0));
        
        // check bits 0 to 14 of a full word and of a zero word
        for (int i = 0; i < 15; i++) {
            Assert.assertEquals(0xFFFF, FcsUtils.force2one(0xffff, i));
        }
        for (int i = 0; i < 15; i++) {
            // Setting bit i of zero must give exactly 2 to the power i; bit 14, for example, gives
            // 0x4000.
            Assert.assertEquals("FcsUtils.force2one(ZERO,bit) = 2**bit", 1 << i, FcsUtils.force2one(0, i));
        }
        Assert.assertEquals(0x0001, FcsUtils.force2one(0x0001, 0));               
       // Setting a clear bit adds its weight: 1 with bit 1 gives 1 + 2 = 3, and 1 with bit 2 gives
       // 1 + 4 = 5.
       Assert.assertEquals("UNE.force2one(1)=3", 0x0003, FcsUtils.force2one(0x0001, 1));
       Assert.assertEquals("UNE.force2one(2)=3", 0x0005, FcsUtils.force2one(0x0001, 2));
       Assert.assertEquals(0x0003, FcsUtils.force2one(0x0002, 0));       
       // Bit 1 of 2 is already set, so the value stays 2, while setting bit 2 adds 4 and gives 6.
       Assert.assertEquals("DEUX.force2one(1)=2", 0x0002, FcsUtils.force2one(0x0002, 1));
       Assert.assertEquals("DEUX.force2one(2)=6", 0x0006, FcsUtils.force2one(0x0002, 2));
       
       System.out.println("test AFFF.force2one");
       // Among bits 0 to 14 of 0xAFFF, only bits 12 and 14 are clear, since the top nibble is
       // binary 1010. Setting bit 12 therefore gives 0xBFFF, setting bit 14 gives 0xEFFF, and any
       // other bit leaves 0xAFFF unchanged.
       for (int i = 0; i < 15; i++) {
            if (i == 12) {
                Assert.assertEquals(0xBFFF, FcsUtils.force2one(0xAFFF, i));
            } else if (i == 14) {
                Assert.assertEquals(0xEFFF, FcsUtils.force2one(0xAFFF, i));
            } else {
                Assert.assertEquals(0xAFFF, FcsUtils.force2one(0xAFFF, i));
            }
        }
 

    }

    @Test
    public void testCheckSocketName() {
        System.out.println("checkSocketName");

        // These names must pass: the empty string, "AC", socket1, socket2 and socket5. Catching
        // Exception turns any exception thrown into a test failure whose message includes that
        // exception.
        String msg = "is a valid socket name - should NOT have raised exception:";
        String name = "";
        try {
            FcsUtils.checkSocketName(name);
        } catch (Exception ex) {
            Assert.fail("empty name " + msg + ex);
        }
        name = "AC";
        try {
            FcsUtils.checkSocketName(name);
        } catch (Exception ex) {
            Assert.fail("AC" + msg + ex);
        }

        name = "socket1";
        try {
            FcsUtils.checkSocketName(name);
        } catch (Exception ex) {
            Assert.fail("empty name " + msg + ex);
        }

        name = "socket2";
        try {
            FcsUtils.checkSocketName(name);
        } catch (Exception ex) {
            Assert.fail("empty name " + msg + ex);
        }

        name = "socket5";
        try {
            FcsUtils.checkSocketName(name);
        } catch (Exception ex) {
            Assert.fail("empty name " + msg + ex);
        }

        // Rejected names must raise IllegalArgumentException. Assert.fail runs only when nothing
        // was thrown, and its AssertionError is not caught by this catch, so the test fails.
        msg = " is an invalid socket name - IllegalArgumentException should be raised.";
        name = "COUCOU";
        try {
            FcsUtils.checkSocketName(name);
            Assert.fail(name + msg);
        } catch (IllegalArgumentException ex) {
            System.out.println(ex);
        }
        // A bare digit without the socket prefix is rejected.
        name = "1";
        try {
            FcsUtils.checkSocketName(name);
            Assert.fail(name + msg);
        } catch (IllegalArgumentException ex) {
            System.out.println(ex);
        }
        // A two-digit number after the prefix is rejected, even though the single digits 1, 2 and
        // 5 are accepted above.
        name = "socket12";
        try {
            FcsUtils.checkSocketName(name);
            Assert.fail(name + msg);
        } catch (IllegalArgumentException ex) {
            System.out.println(ex);
        }
        // A letter or a word in place of the digit is rejected.
        name = "socketb";
        try {
            FcsUtils.checkSocketName(name);
            Assert.fail(name + msg);
        } catch (IllegalArgumentException ex) {
            System.out.println(ex);
        }
        name = "socketBidon";
        try {
            FcsUtils.checkSocketName(name);
            Assert.fail(name + msg);
        } catch (IllegalArgumentException ex) {
            System.out.println(ex);
        }
        // socket0 and socket6 are rejected, so the digits just below 1 and just above 5 fall
        // outside the accepted names.
        name = "socket0";
        try {
            FcsUtils.checkSocketName(name);
            Assert.fail(name + msg);
        } catch (IllegalArgumentException ex) {
            System.out.println(ex);
        }
        name = "socket6";
        try {
            FcsUtils.checkSocketName(name);
            Assert.fail(name + msg);
        } catch (IllegalArgumentException ex) {
            System.out.println(ex);
        }

    }

    @Test
    public void testConvertInteger8() {
        System.out.println("** convertInteger8");
        // convertInteger8 takes an unsigned 8-bit value held in a long and returns it read as a
        // signed byte.
        long unsigned8 = 0;
        int expResult = 0;
        byte result = FcsUtils.convertInteger8(unsigned8);
        // assertEquals widens the byte result to long, so the expected value must be the
        // sign-extended value.
        Assert.assertEquals("UNSIGNED8=0 => Value=0", expResult, result);

        unsigned8 = 0xFF;
        // (byte) 0xFF is -1 and stays -1 when stored in an int, so it matches the byte -1 once
        // both are widened; writing 255 here would fail.
        expResult = (byte) 0xFF;
        result = FcsUtils.convertInteger8(unsigned8);
        Assert.assertEquals("UNSIGNED8=" + unsigned8 + " =>INTEGER8=" + expResult, expResult, result);

        unsigned8 = 0xFF;
        expResult = (byte) 0xFF;
        result = FcsUtils.convertInteger8(unsigned8);
        Assert.assertEquals("UNSIGNED8=" + unsigned8 + " =>INTEGER8=" + expResult, expResult, result);

        unsigned8 = 0x7F;
        expResult = (byte) 0x7F;
        result = FcsUtils.convertInteger8(unsigned8);
        Assert.assertEquals("UNSIGNED8=" + unsigned8 + " =>INTEGER8=" + expResult, expResult, result);

        // 0x80 is the smallest value with the top bit set, so it maps to -128, while 0x7F above
        // stays 127.
        unsigned8 = 0x80;
        expResult = (byte) 0x80;
        result = FcsUtils.convertInteger8(unsigned8);
        Assert.assertEquals("UNSIGNED8=" + unsigned8 + " =>INTEGER8=" + expResult, expResult, result);

        unsigned8 = 0x81;
        expResult = (byte) 0x81;
        result = FcsUtils.convertInteger8(unsigned8);
        Assert.assertEquals("UNSIGNED8=" + unsigned8 + " =>INTEGER8=" + expResult, expResult, result);

        unsigned8 = 0xfe;
        expResult = (byte) 0xfe;
        result = FcsUtils.convertInteger8(unsigned8);
        Assert.assertEquals("UNSIGNED8=" + unsigned8 + " =>INTEGER8=" + expResult, expResult, result);

        unsigned8 = 0xfd;
        expResult = (byte) 0xfd;
        result = FcsUtils.convertInteger8(unsigned8);
        Assert.assertEquals("UNSIGNED8=" + unsigned8 + " =>INTEGER8=" + expResult, expResult, result);

        // Values that need more than 8 bits must be rejected: both 0xFFFF and 0x100 (256, one past
        // 0xFF) expect IllegalArgumentException.
        unsigned8 = 0xffff;
        try {
            FcsUtils.convertInteger8(unsigned8);
            Assert.fail("FcsUtils.convertInteger8(" + unsigned8 + ") should have raised an IllegalArgumentException.");
        } catch (IllegalArgumentException ex) {
            System.out.println("FcsUtils.convertInteger8(0xFFFF) should fail. exception=" + ex);
        }
        unsigned8 = 0x100;
        try {
            FcsUtils.convertInteger8(unsigned8);
            Assert.fail("FcsUtils.convertInteger8(" + unsigned8 + ") should have raised an IllegalArgumentException.");
        } catch (IllegalArgumentException ex) {
            System.out.println("FcsUtils.convertInteger8(256) should fail. exception=" + ex);
        }

    }

    @Test
    public void testConvertToInteger16() {
        System.out.println("** convertToInteger16");
        long unsigned16 = 0;
        int expResult = 0;
        // convertInteger16 does the same for 16 bits and returns a short.
        short result = FcsUtils.convertInteger16(unsigned16);
        Assert.assertEquals("UNSIGNED16=0 =>INTEGER16=0", expResult, result);

        unsigned16 = 2356;
        expResult = 2356;
        result = FcsUtils.convertInteger16(unsigned16);
        Assert.assertEquals("UNSIGNED16=2356 =>INTEGER16=2356", expResult, result);

        // 0xFF3E is 65342, and 65342 - 65536 gives -194, its two's-complement reading.
        unsigned16 = 0xFF3E;
        expResult = (short) -194;
        result = FcsUtils.convertInteger16(unsigned16);
        Assert.assertEquals("UNSIGNED16=65342 =>INTEGER16=-194", expResult, result);

        unsigned16 = 0x7FFF;
        expResult = (short) 0x7fff;
        result = FcsUtils.convertInteger16(unsigned16);
        Assert.assertEquals("UNSIGNED16=32767 =>INTEGER16=32767", expResult, result);

        // 0x8000 (32768) is the point where the result turns negative; it gives -32768.
        unsigned16 = 0x8000;
        expResult = (short) 0x8000;
        result = FcsUtils.convertInteger16(unsigned16);
        Assert.assertEquals("UNSIGNED16=32768 =>INTEGER16=-32768", expResult, result);

        unsigned16 = 0xFFFF;
        expResult = (short) -1;
        result = FcsUtils.convertInteger16(unsigned16);
        Assert.assertEquals("UNSIGNED16=65535 =>INTEGER16=-1", expResult, result);

        unsigned16 = 0xFFFF;
        expResult = (short) 0xFFFF;
        result = FcsUtils.convertInteger16(unsigned16);
        Assert.assertEquals("UNSIGNED16=0xFFFF =>INTEGER16=-1", expResult, result);

        // Inputs that are already negative, such as -400 and -20, must be accepted and returned
        // unchanged.
        unsigned16 = -400;
        expResult = (short) -400;
        result = FcsUtils.convertInteger16(unsigned16);
        Assert.assertEquals("UNSIGNED16=-400 =>INTEGER16=-400", expResult, result);

        unsigned16 = -20;
        expResult = (short) -20;
        result = FcsUtils.convertInteger16(unsigned16);
        Assert.assertEquals("UNSIGNED16=-400 =>INTEGER16=-400", expResult, result);

        // Inputs above 0xFFFF, here 0xFFFFFF and 0x10000 (65536), must throw
        // IllegalArgumentException.
        unsigned16 = 0xffffff;
        try {
            FcsUtils.convertInteger16(unsigned16);
            Assert.fail("FcsUtils.convertInteger16(" + unsigned16 + ") should have raised an IllegalArgumentException.");
        } catch (IllegalArgumentException ex) {
            System.out.println("FcsUtils.convertToInteger16(0xFFFFFF) should fail. exception=" + ex);
        }
        unsigned16 = 0x10000;
        try {
            FcsUtils.convertInteger16(unsigned16);
            Assert.fail("FcsUtils.convertInteger16(" + unsigned16 + ") should have raised an IllegalArgumentException.");
        } catch (IllegalArgumentException ex) {
            System.out.println("FcsUtils.convertToInteger16(65536) should fail. exception=" + ex);
        }

    }

    /**
     * Test of computeNewCurrentValue method, of class FcsUtils.
     */
    @Test
    public void testComputeNewCurrentValue() {
        System.out.println("**computeNewCurrentValue");
        // Every case in this test fits one rule. With a positive step the result is min(current +
        // step, final), and with a negative step it is max(current + step, final). The value
        // therefore moves by one step but never passes the final value.
        int stepHeight = 100;
        int currentValue = 200;
        int finalValue = 400;
        int expResult = 300;
        int result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going up", expResult, result);

        currentValue = 300;
        expResult = 400;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going up", expResult, result);

        currentValue = 400;
        expResult = 400;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going up", expResult, result);

        // 350 + 100 = 450 would pass 400, so the result is clamped to 400.
        currentValue = 350;
        expResult = 400;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going up", expResult, result);

        // A start above the target with a positive step also gives the target: 450 + 100 = 550,
        // clamped to 400.
        currentValue = 450;
        expResult = 400;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going up", expResult, result);

        currentValue = 10000;
        expResult = 400;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going up", expResult, result);

        // Negative values follow the same rule: -1000 + 100 = -900 stays below -500, while -600 +
        // 100 lands exactly on -500.
        finalValue = -500;
        currentValue = -1000;
        expResult = -900;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going up", expResult, result);

        currentValue = -600;
        expResult = finalValue;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going up", expResult, result);

        //going down
        stepHeight = -100;
        finalValue = 400;
        currentValue = 700;
        expResult = 600;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going down", expResult, result);

        // With step -100, 200 - 100 = 100 is below the target 400, so the result is 400, even
        // though the start was already below it.
        currentValue = 200;
        expResult = 400;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going down", expResult, result);

        // 450 - 100 = 350 would pass 400, so the result stops at 400.
        currentValue = 450;
        expResult = 400;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going down", expResult, result);

        finalValue = -500;
        currentValue = -700;
        expResult = -500;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going down", expResult, result);
 
        // -300 - 100 = -400 is still above -500, so the full step is taken.
        currentValue = -300;
        expResult = -400;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going down", expResult, result);

        currentValue = -500;
        expResult = -500;
        result = FcsUtils.computeNewCurrentValue(stepHeight, currentValue, finalValue);
        Assert.assertEquals("going down", expResult, result);
    }

    @Test
    public void testReturnPlutoIndex() {
        System.out.println("returnPlutoIndex");
        // Every case fits 0x6000 + byteNumero / 4 with integer division. Bytes 0 to 3 share index
        // 0x6000 and bytes 4 to 7 share 0x6001. Byte 13 gives 13 / 4 = 3, which is 0x6003.
        int byteNumero = 0;
        int expResult = 0x6000;
        int result = FcsUtils.returnPlutoIndex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 3;
        expResult = 0x6000;
        result = FcsUtils.returnPlutoIndex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 4;
        expResult = 0x6001;
        result = FcsUtils.returnPlutoIndex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 7;
        expResult = 0x6001;
        result = FcsUtils.returnPlutoIndex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 8;
        expResult = 0x6002;
        result = FcsUtils.returnPlutoIndex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 11;
        expResult = 0x6002;
        result = FcsUtils.returnPlutoIndex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 12;
        expResult = 0x6003;
        result = FcsUtils.returnPlutoIndex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 13;
        expResult = 0x6003;
        result = FcsUtils.returnPlutoIndex(byteNumero);
        Assert.assertEquals(expResult, result);

    }

    @Test
    public void testReturnPlutoSubindex() {
        System.out.println("returnPlutoSubindex");
        // Every case fits byteNumero % 4 + 1, so subindices cycle from 1 to 4 and restart at each
        // multiple of 4. Combined with the index test, byte 13 maps to index 0x6003 and subindex
        // 13 % 4 + 1 = 2.
        int byteNumero = 0;
        int expResult = 0x01;
        int result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 1;
        expResult = 0x02;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 2;
        expResult = 0x03;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 3;
        expResult = 0x04;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 4;
        expResult = 0x01;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 5;
        expResult = 0x02;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 6;
        expResult = 0x03;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 7;
        expResult = 0x04;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 8;
        expResult = 0x01;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 8;
        expResult = 0x01;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 9;
        expResult = 0x02;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 10;
        expResult = 0x03;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 11;
        expResult = 0x04;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 12;
        expResult = 0x01;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 13;
        expResult = 0x02;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 14;
        expResult = 0x03;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

        byteNumero = 15;
        expResult = 0x04;
        result = FcsUtils.returnPlutoSubindex(byteNumero);
        Assert.assertEquals(expResult, result);

    }

}
