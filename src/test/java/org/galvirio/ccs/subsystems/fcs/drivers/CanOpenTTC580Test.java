/*
 * Unit tests that fix how 64-bit PDO words from a TTC580 CANopen device are split into numeric
 * fields. One CanOpenTTC580 instance is built once before all tests and shared by them. Each case
 * stores a value with setPdo1 or setPdo2, then checks a decoder: getSocketId on the instance, or a
 * static helper in TTC580Utils. Taken together, the expected values give this layout: a socket ID
 * in the top three bits, 12-bit fields starting at bits 36, 24, 12 and 0, and a 3-bit status at
 * bits 58 to 60 of pdo2. Two lower-level helpers, byte extraction and single-bit reads, are
 * checked against bytes worked out by hand.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.subsystems.fcs.utils.TTC580Utils;

import static org.junit.Assert.assertEquals;

/**
 * The per-test hooks are empty, so the only state is the static instance configured in setUpClass.
 */
public class CanOpenTTC580Test {
    
    private static CanOpenTTC580 ttc580;
    /**
     * A fixed sample word reused as the last case of five decoder tests. Its expected fields are
     * socket 4, lockXm 32, filterPresenceXm 2085, lockXp 832 and filterPresenceXp 40, so changing
     * it means updating all five expectations.
     */
    private static final long pdoValTest = -7176483772207726552L;
    
    public CanOpenTTC580Test() {
    }
    
    @BeforeClass
    public static void setUpClass() {
        // JUnit runs this once before any test method, so the instance is not rebuilt between
        // tests.
        ttc580 = new CanOpenTTC580();
        // nodeID and serialNB are assigned directly, which compiles only because this test sits in
        // the same package as CanOpenTTC580 and the fields are not private.
        ttc580.nodeID = 37;
        ttc580.serialNB = "SNttc580";
    }
    
    @AfterClass
    public static void tearDownClass() {
    }
    
    /**
     * No per-test reset happens, so a pdo value stored by one test stays on the instance until a
     * later case overwrites it.
     */
    @Before
    public void setUp() {
    }
    
    @After
    public void tearDown() {
    }

    /**
     * Test of getSocketId method, of class CanOpenTTC580.
     */
    @Test
    public void testGetSocketId() {
        System.out.println("**************getSocketId******************");
        // Baseline case: with no bits set, every field decodes to zero.
        long pdoVal = 0x0000000000000000L; // 0x0000000000000000,  0
        long expResult = 0;
        ttc580.setPdo1(pdoVal);
        short result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
        
        // Math.pow returns a double, and powers of two up to 2^62 are exact in a double, so the
        // cast yields exactly bit 61. 2^63 does not fit a signed long (the cast would give
        // Long.MAX_VALUE), so the sign-bit case below uses a hex literal instead.
        pdoVal = (long) Math.pow(2, 61); // 0x2000000000000000,  1
        ttc580.setPdo1(pdoVal);
        expResult = 1;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
        
        pdoVal = (long) Math.pow(2, 62); // 0x4000000000000000,  2
        ttc580.setPdo1(pdoVal);
        expResult = 2;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
        
        // Bits 62 and 61 together form binary 011 in the top three bits, which is 3.
        pdoVal = (long) Math.pow(2, 62) + (long) Math.pow(2, 61); // 0x6000000000000000,  3
        ttc580.setPdo1(pdoVal);
        expResult = 3;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
        
        // Only the sign bit is set, so pdoVal is negative. Expecting 4 (binary 100) means the top
        // three bits must be read as an unsigned value.
        pdoVal = 0x8000000000000000L;                //-9223372036854775808,  4
        ttc580.setPdo1(pdoVal);
        expResult = 4;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
        
        // Hex A is 1010, so the top three bits are 101, which is 5.
        pdoVal = 0xA000000000000000L;                //-6917529027641081856,  5
        ttc580.setPdo1(pdoVal);
        expResult = 5;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
        
        pdoVal = 0xC000000000000000L;                // -4611686018427387904,  6
        ttc580.setPdo1(pdoVal);
        expResult = 6;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
        
        // Hex E is 1110, so all three socket bits are set, giving 7, the largest value a 3-bit
        // field can hold.
        pdoVal = 0xE000000000000000L;                // -2305843009213693952,  7
        ttc580.setPdo1(pdoVal);
        expResult = 7;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
        
        // the first 60 bits should not influence the result from getSocketId method
        pdoVal = 0x45B352;                // 4567890
        // 0x45B352 has no bits at or above bit 24, so the socket field stays 0.
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
        
        // Bit 60 sits just below the socket field. Expecting 0 here fixes the field's lower edge
        // at bit 61.
        pdoVal = (long) Math.pow(2, 60);                
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
    
        // The shared sample's top three bits must read as binary 100.
        pdoVal = pdoValTest;                
        ttc580.setPdo1(pdoVal);
        expResult = 4;
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => socketID should be = " +result, expResult, result);
    }
    

    /**
     * Test of getLockXm method, of class TTC580Utils.
     */
    @Test
    public void testGetLockXm() {
        System.out.println("**************getLockXm**************");
        long pdoVal = 0x0000000000000000L; // 0x0000000000000000,  0
        ttc580.setPdo1(pdoVal);
        int expResult = 0;
        // The cases below expect lockXm to be the 12 bits starting at bit 36, i.e. (value >> 36) &
        // 0xFFF.
        int result = TTC580Utils.getLockXm(pdoVal);
        assertEquals("pdoVal = " +pdoVal+ " => lockSensorXm should be = " +result, expResult, result);
        
        // Only socket bits are set. A result of 0 shows the top bits are excluded from lockXm.
        pdoVal = 0xC000000000000000L;     //-4611686018427387904
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = TTC580Utils.getLockXm(pdoVal);
        assertEquals("pdoVal = " +pdoVal+ " => lockSensorXm should be = " +result, expResult, result);
        
        // 0x5A6 sits at bit 36 (0x5A6000000000), and 0x5A6 is 1446.
        pdoVal = 0xC0005A6000000000L;     //-4611586650064027648
        ttc580.setPdo1(pdoVal);
        expResult = 1446;
        result = TTC580Utils.getLockXm(pdoVal);
        assertEquals("pdoVal = " +pdoVal+ " => lockSensorXm should be = " +result, expResult, result);
        
        // 0xB000001001456000 shifted right by 36 gives 0xB000001, whose low 12 bits are 0x001. The
        // 0x1456000 below bit 36 and the top nibble are ignored, so the result is 1.
        pdoVal = 0xB000001001456000L;     // -5764607454293434368
        ttc580.setPdo1(pdoVal);
        expResult = 1;
        result = TTC580Utils.getLockXm(pdoVal);
        assertEquals("pdoVal = " +pdoVal+ " => lockSensorXm should be = " +result, expResult, result);
        
        // Every bit from 12 to 35 is set, yet only bit 36 counts, giving 1. Bits below the field
        // must not leak into it.
        pdoVal = 0xC000001FFFFFF000L;     //-4611685880988438528
        ttc580.setPdo1(pdoVal);
        expResult = 1;
        result = TTC580Utils.getLockXm(pdoVal);
        assertEquals("pdoVal = " +pdoVal+ " => lockSensorXm should be = " +result, expResult, result);
        
        // 0x3E8 shifted into place with the upper bits clear decodes to 1000.
        pdoVal = 0x00003E8000000000L;  // 68719476736000
        ttc580.setPdo1(pdoVal);
        expResult = 1000;
        result = TTC580Utils.getLockXm(pdoVal);
        assertEquals("pdoVal = " +pdoVal+ " => lockSensorXm should be = " +result, expResult, result);
        
        // The shared sample's bits 36 to 47 must equal 32.
        pdoVal = pdoValTest;                
        ttc580.setPdo1(pdoVal);
        expResult = 32;
        result = TTC580Utils.getLockXm(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => lockSensorXm should be = " +result, expResult, result);
    }

    /**
     * Test of getFilterPresenceXm method, of class TTC580Utils.
     */
    @Test
    public void testGetFilterPresenceXm() {
        System.out.println("**************getFilterPresenceXm**************");
        long pdoVal = 0x0000000000000000L; // 0x0000000000000000,  0
        ttc580.setPdo1(pdoVal);
        int expResult = 0;
        // The cases below expect filterPresenceXm to be the 12 bits starting at bit 24, i.e.
        // (value >> 24) & 0xFFF.
        int result = TTC580Utils.getFilterPresenceXm(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXm should be = " +result, expResult, result);
        
        pdoVal = 0xC000000000000000L;  // -4611686018427387904
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = TTC580Utils.getFilterPresenceXm(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXm should be = " +result, expResult, result);
        
        // 0xF00F00 lies entirely below bit 24, so the field reads 0 despite the set low bits.
        pdoVal = 0xC000000000F00F00L; // -4611686018411655424
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = TTC580Utils.getFilterPresenceXm(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXm should be = " +result, expResult, result);
        
        // 0x1A00000 shifted right by 24 gives 1. The A at bits 21 to 23 falls outside the field.
        pdoVal = 0xC000000001A00000L;  // -4611686018400124928
        ttc580.setPdo1(pdoVal);
        expResult = 1;
        result = TTC580Utils.getFilterPresenceXm(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXm should be = " +result, expResult, result);
        
        // 0xFFF placed at bit 24 is the field's maximum, 4095.
        pdoVal = 0x0000000FFF000000L;  // 68702699520
        ttc580.setPdo1(pdoVal);
        expResult = 4095;
        result = TTC580Utils.getFilterPresenceXm(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXm should be = " +result, expResult, result);
        
        // Bit 36 (the 1 in 0x1FFF...) belongs to lockXm and the 0x100000 lies below bit 24.
        // Neither changes the 0xFFF here, so the result stays 4095.
        pdoVal = 0xB000001FFF100000L;  // -5764607385611010048
        ttc580.setPdo1(pdoVal);
        expResult = 4095;
        result = TTC580Utils.getFilterPresenceXm(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXm should be = " +result, expResult, result);
        
        // 0x579 at bit 24 is 1401.
        pdoVal = 0xB000000579000000L;  // -5764607499529355264
        ttc580.setPdo1(pdoVal);
        expResult = 1401;
        result = TTC580Utils.getFilterPresenceXm(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXm should be = " +result, expResult, result);
        
        // The shared sample's bits 24 to 35 must equal 2085.
        pdoVal = pdoValTest;
        ttc580.setPdo1(pdoVal);
        expResult = 2085;
        result = TTC580Utils.getFilterPresenceXm(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXm should be = " +result, expResult, result);
    }        
    

    /**
     * Test of getLockXp method, of class TTC580Utils.
     */
    @Test
    public void testGetLockXp() {
        System.out.println("**************getLockXp**************");
        long pdoVal = 0x0000000000000000L; // 0x0000000000000000,  0
        ttc580.setPdo1(pdoVal);
        int expResult = 0;
        // The cases below expect lockXp to be the 12 bits starting at bit 12, i.e. (value >> 12) &
        // 0xFFF.
        int result = TTC580Utils.getLockXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => lockXp should be = " +result, expResult, result);
        
        pdoVal = 0xC000000000000000L;  //-4611686018427387904
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = TTC580Utils.getLockXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => lockXp should be = " +result, expResult, result);
        
        // 0xFF lies wholly in bits 0 to 11, which belong to filterPresenceXp, so lockXp stays 0.
        pdoVal = 0xE0000000000000FFL;    //-2305843009213693697
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = TTC580Utils.getLockXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => lockXp should be = " +result, expResult, result);
        
        // All twelve low bits are set and still give 0, which fixes the field's lower edge at bit
        // 12.
        pdoVal = 0xE000000000000FFFL;    //-2305843009213689857
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = TTC580Utils.getLockXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => lockXp should be = " +result, expResult, result);
        
        // 0x1FFF shifted right by 12 is 1. This is the first set bit inside the field.
        pdoVal = 0xE000000000001FFFL;    //-2305843009213685761
        ttc580.setPdo1(pdoVal);
        expResult = 1;
        result = TTC580Utils.getLockXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => lockXp should be = " +result, expResult, result);
        
        // 0xA09FFF shifted right by 12 is 0xA09, which is 2569.
        pdoVal = 0xE000000000A09FFFL;    //-2305843009203167233
        ttc580.setPdo1(pdoVal);
        expResult = 2569;
        result = TTC580Utils.getLockXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => lockXp should be = " +result, expResult, result);
        
        // The extra 1 at bit 24 belongs to filterPresenceXm. The result matches the previous case,
        // which fixes the upper edge at bit 23.
        pdoVal = 0xE000000001A09FFFL;    //-2305843009186390017
        ttc580.setPdo1(pdoVal);
        expResult = 2569;
        result = TTC580Utils.getLockXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => lockXp should be = " +result, expResult, result);
        
        // Bits 12 to 23 all set give the maximum, 4095. The set bit 24 is again ignored.
        pdoVal = 0xE000000001FFFFFFL;    //-2305843009180139521
        ttc580.setPdo1(pdoVal);
        expResult = 4095;
        result = TTC580Utils.getLockXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => lockXp should be = " +result, expResult, result);
        
        // The shared sample's bits 12 to 23 must equal 832.
        pdoVal = pdoValTest;    
        ttc580.setPdo1(pdoVal);
        expResult = 832;
        result = TTC580Utils.getLockXp(pdoVal);
        assertEquals("pdoVal = " +pdoVal+ " => lockXp should be = " +result, expResult, result);
    }   
        
    /**
     * Test of getFilterPresenceXp method, of class TTC580Utils.
     */
    @Test
    public void testGetFilterPresenceXp() {
        System.out.println("**************getFilterPresenceXp**************");
        long pdoVal = 0x0; // 0x0000000000000000,  0
        ttc580.setPdo1(pdoVal);
        int expResult = 0;
        // The cases below expect filterPresenceXp to be the lowest 12 bits, i.e. value & 0xFFF.
        int result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
        
        pdoVal = 0x0L + 1; // 0x0000000000000001,  1
        ttc580.setPdo1(pdoVal);
        expResult = 1;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
        
        
        pdoVal = 0x3E8L; // 1000
        ttc580.setPdo1(pdoVal);
        // Inside the 12-bit range, the expected result is the value itself.
        expResult = (int) pdoVal;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
        
        pdoVal = 0x7FEL; // 2046
        ttc580.setPdo1(pdoVal);
        expResult = (int) pdoVal;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
        
        pdoVal = 0xFFFL; // 4095
        ttc580.setPdo1(pdoVal);
        expResult = (int) pdoVal;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
        
        // 4096 is bit 12 alone, just past the field, so the result is 0.
        pdoVal = 4096L; // 4096
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
        
   
        // A high bit set with the low twelve clear gives 0.
        pdoVal = (long) Math.pow(2, 62); // 0x4000000000000000
        ttc580.setPdo1(pdoVal);
        expResult = 0;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
   
        
        // Socket bits 101 and a low nibble of F together: only the F counts, giving 15.
        pdoVal = 0xA00000000000000FL; // -6917529027641081841
        ttc580.setPdo1(pdoVal);
        expResult = 15;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
   
        pdoVal = 0xA0000000000000FFL; //-6917529027641081601
        ttc580.setPdo1(pdoVal);
        expResult = 255;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
        
        // The full low field 0xFFF gives 4095 even with the word negative.
        pdoVal = 0xA000000000000FFFL; //-6917529027641077761
        ttc580.setPdo1(pdoVal);
        expResult = 4095;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
        
        // The shared sample's low 12 bits must equal 40.
        pdoVal = pdoValTest;
        ttc580.setPdo1(pdoVal);
        expResult = 40;
        result = TTC580Utils.getFilterPresenceXp(pdoVal); 
        assertEquals("pdoVal = " +pdoVal+ " => filterPresenceXp should be = " +result, expResult, result);
    }

    /**
     * Test of getIOModuleStatus method, of class TTC580Utils.
     */
    @Test
    public void testGetIOModuleStatus() {
        System.out.println("**************getIOModuleStatus**************");
        long pdoVal = 0x0000000000000000L; // 0x0000000000000000,  0
        // This test stores into pdo2, not pdo1. The cases expect the status to be the three bits
        // 58 to 60.
        ttc580.setPdo2(pdoVal);
        int expResult = 0;
        int result = TTC580Utils.getIOModuleStatus(pdoVal); 
        assertEquals("ioModuleStatus", expResult, result);
        
        // Bits 60 and 59 give binary 110, which is 6, so bit 60 is the field's high bit.
        pdoVal = (long) Math.pow(2, 60) + (long) Math.pow(2, 59); // 0x1800000000000000,  6
        ttc580.setPdo2(pdoVal);
        expResult = 6;
        result = TTC580Utils.getIOModuleStatus(pdoVal); 
        assertEquals("ioModuleStatus", expResult, result);
        
        pdoVal = (long) Math.pow(2, 60); //  0x1000000000000000,  4
        ttc580.setPdo2(pdoVal);
        expResult = 4;
        result = TTC580Utils.getIOModuleStatus(pdoVal); 
        assertEquals("ioModuleStatus", expResult, result);
        
        pdoVal = (long) Math.pow(2, 60) + (long) Math.pow(2, 59) + (long) Math.pow(2, 58); 
                                                        // 0x1C00000000000000,  7
        ttc580.setPdo2(pdoVal);
        expResult = 7;
        result = TTC580Utils.getIOModuleStatus(pdoVal); 
        assertEquals("ioModuleStatus", expResult, result);
        
        // Bit 58 alone gives 1, so bit 58 is the field's low bit.
        pdoVal = (long) Math.pow(2, 58); // 0x0400000000000000,  1
        ttc580.setPdo2(pdoVal);
        expResult = 1;
        result = TTC580Utils.getIOModuleStatus(pdoVal); 
        assertEquals("ioModuleStatus", expResult, result);
        
        // Hex B is 1011, setting bits 63, 61 and 60. Only bit 60 is in the status field, so the
        // result is 4.
        pdoVal = 0xB000000000000000L; //-5764607523034234880,  4
        ttc580.setPdo2(pdoVal);
        expResult = 4;
        result = TTC580Utils.getIOModuleStatus(pdoVal); 
        assertEquals("ioModuleStatus", expResult, result);
        
        // ================= SOCKET ID ========================
        expResult = 5;
        // The same word's top three bits are 101, which is 5. One word carries both the status and
        // a socket ID, and getSocketId is given the value directly right after setPdo2.
        result = ttc580.getSocketId(pdoVal); 
        assertEquals("socketID", expResult, result);
    }
    
    @Test
    public void textExtractByte() {
       long pdoVal = 0x0000000000000000L; // 0x0000000000000000,  0 
       // extractByte(value, n) is expected to return byte n, counted from the least significant
       // byte as 0, as a value from 0 to 255.
       int result = TTC580Utils.extractByte(pdoVal, 1);
       int expResult = 0;
       assertEquals("extractByte", expResult, result);
       
       // This is an int literal without L. It is positive, so widening to long keeps 65535, whose
       // byte 1 is 0xFF. An int literal with bit 31 set would widen to a negative long instead.
       pdoVal = 0x000000000000FFFF;       // 65535
       result = TTC580Utils.extractByte(pdoVal, 1);
       expResult = 255;
       assertEquals("extractByte", expResult, result);
       
       // 0xFF00FF has bytes FF, 00, FF from the low end, giving the checks 255, 0 and 255.
       pdoVal = 0x0000000000FF00FFL;      // 16711935
       result = TTC580Utils.extractByte(pdoVal, 0);
       expResult = 255;
       assertEquals("extractByte", expResult, result); 
       
       result = TTC580Utils.extractByte(pdoVal, 1);
       expResult = 0;
       assertEquals("extractByte", expResult, result); 
       
       result = TTC580Utils.extractByte(pdoVal, 2);
       expResult = 255;
       assertEquals("extractByte", expResult, result); 
       
      
       // Bytes of 0x123456 from the low end are 0x56, 0x34 and 0x12.
       pdoVal = 0x0000000000123456L;       // 1193046
       result = TTC580Utils.extractByte(pdoVal, 0);
       expResult = 86;    // 0x56
       assertEquals("extractByte", expResult, result);
     

       result = TTC580Utils.extractByte(pdoVal, 1);
       expResult = 52;     // 0x34
       assertEquals("extractByte", expResult, result);
       
       result = TTC580Utils.extractByte(pdoVal, 2);
       expResult = 18;     // 0x12
       assertEquals("extractByte", expResult, result);
       
       pdoVal = 0x0000000000379510L;       // 3642640
       result = TTC580Utils.extractByte(pdoVal, 0);
       expResult = 16;    // 0x10
       assertEquals("extractByte", expResult, result);
       
       result = TTC580Utils.extractByte(pdoVal, 1);
       // 0x95 is above 127. Expecting 149 rather than the signed Java byte value -107 requires an
       // unsigned result.
       expResult = 149;    // 0x95
       assertEquals("extractByte", expResult, result);
       
       result = TTC580Utils.extractByte(pdoVal, 2);
       expResult = 55;    // 0x37
       assertEquals("extractByte", expResult, result);
       
       //---------------------------------------------------------------------
       pdoVal = 0x926E652B07000000L;    // -7895261861258461184
       // From the low end this word's bytes are 00, 00, 00, 07, 2B, 65, 6E, 92, so byte 2 is 0 and
       // byte 3 is 7.
       result = TTC580Utils.extractByte(pdoVal, 2);
       expResult = 0;    
       assertEquals("extractByte", expResult, result);
       
       result = TTC580Utils.extractByte(pdoVal, 3);
       expResult = 7;    
       assertEquals("extractByte", expResult, result);
       
       // Byte 5 is 0x65 (101) and byte 6 is 0x6E (110). These are taken from the upper half of a
       // negative word.
       result = TTC580Utils.extractByte(pdoVal, 5);
       expResult = 101;    
       assertEquals("extractByte", expResult, result);
       
       result = TTC580Utils.extractByte(pdoVal, 6);
       expResult = 110;    
       assertEquals("extractByte", expResult, result);
    }
    
    
    @Test
    public void testGetSensorValue() { 
        long pdoVal = 0x0000000000000000L;   // 0x0000000000000000,  0
        // getSensorValue(value, byteIndex, bitIndex) is expected to return bit bitIndex of byte
        // byteIndex as 0 or 1. With an all-zero word, every bit reads 0.
        int result = TTC580Utils.getSensorValue(pdoVal, 1, 5);
        int expResult = 0; //false
        assertEquals("getSensorValue", expResult, result);
        
        result = TTC580Utils.getSensorValue(pdoVal, 2, 2);
        expResult = 0; //false
        assertEquals("getSensorValue", expResult, result);
        
        result = TTC580Utils.getSensorValue(pdoVal, 3, 7);
        expResult = 0; //false
        assertEquals("getSensorValue", expResult, result);
        //------------------------------------------------------------------
        pdoVal = 0x0000000000FFFFFFL; // 0x0000000000FFFFFF,  16777215
        // The three low bytes are all 0xFF, so any bit in them reads 1.
        result = TTC580Utils.getSensorValue(pdoVal, 0, 1);
        expResult = 1; //true
        assertEquals("getSensorValue", expResult, result);
        
        result = TTC580Utils.getSensorValue(pdoVal, 1, 7);
        expResult = 1; //true
        assertEquals("getSensorValue", expResult, result);
        
        result = TTC580Utils.getSensorValue(pdoVal, 2, 7); 
        expResult = 1; //true
        assertEquals("getSensorValue", expResult, result);
        
       //---------------------------------------------------------------------------
        pdoVal = 0x0000000000DF02F7L;   // 14615287
        
        // From the low end the bytes are F7, 02, DF. 0xF7 is 11110111, so its bit 0 is 1.
        result = TTC580Utils.getSensorValue(pdoVal, 0, 0);
        expResult = 1; //true
        assertEquals("getSensorValue", expResult, result);
        
        // 0x02 is 00000010, so its bit 0 is 0.
        result = TTC580Utils.getSensorValue(pdoVal, 1, 0);
        expResult = 0; //false
        assertEquals("getSensorValue", expResult, result);
        
        // 0xDF is 11011111, so its bit 0 is 1.
        result = TTC580Utils.getSensorValue(pdoVal, 2, 0);  
        expResult = 1; //true
        assertEquals("getSensorValue", expResult, result);
        
        
        // Bit 3 is the only clear bit of 0xF7.
        result = TTC580Utils.getSensorValue(pdoVal, 0, 3);
        expResult = 0; //false
        assertEquals("getSensorValue", expResult, result);
        
        // Bit 1 is the one set bit of 0x02.
        result = TTC580Utils.getSensorValue(pdoVal, 1, 1);
        expResult = 1; //true
        assertEquals("getSensorValue", expResult, result);
        
        // Bit 5 is the only clear bit of 0xDF.
        result = TTC580Utils.getSensorValue(pdoVal, 2, 5);
        expResult = 0; //false
        assertEquals("getSensorValue", expResult, result);
        
        
         //---------------------------------------------------------------------------
        pdoVal = 0x926E652B07000000L;   // -7895261861258461184
        
        // Byte 5 is 0x65, which is 01100101: bit 5 reads 1 and bit 4 reads 0.
        result = TTC580Utils.getSensorValue(pdoVal, 5, 5);
        expResult = 1; //true
        assertEquals("getSensorValue", expResult, result);
        
        result = TTC580Utils.getSensorValue(pdoVal, 5, 4);
        expResult = 0; //false
        assertEquals("getSensorValue", expResult, result);
        
    }
}
