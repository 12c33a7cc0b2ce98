/*
 * JUnit 4 tests that build a SimuSensor14bits from a name, a tick period in milliseconds and a low
 * and high bound, then check that readNewValue returns values inside those bounds. The setup and
 * teardown hooks are empty, so each test creates its own instance.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimuSensor14bitsTest {

    public SimuSensor14bitsTest() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    /**
     * Test of setNewRange method, of class SimuSensor14bits.
     */
    @Test
    public void testSetNewRange() {
        String name = "Test";
        int tickMillis = 20;
        int aValue1 = 0;
        int aValue2 = 3500;
        System.out.println("***************************************");
        System.out.println("setNewRange : " + aValue1 + " -- " + aValue2);
        SimuSensor14bits instance = new SimuSensor14bits(name, tickMillis, aValue1, aValue2);
        // The range set here is the same pair already given to the constructor.
        instance.setNewRange(aValue1, aValue2);
        instance.readNewValue();
        // Each assertion calls readNewValue again, so this line and the next check two separate
        // readings, and the one from the line above goes unchecked.
        Assert.assertTrue("The new read value should be less than aValue2.", instance.readNewValue() <= aValue2);
        Assert.assertTrue("The new read value should be greater than aValue1.", instance.readNewValue() >= aValue1);
    }

    /**
     * Test of readNewValue method, of class SimuSensor14bits.
     */
    @Test
    public void testReadNewValue() {
        System.out.println("readNewValue");
        String name = "Test";
        int tickMillis = 20;
        int aValue1 = 0;
        int aValue2 = 4095;

        SimuSensor14bits instance = new SimuSensor14bits(name, tickMillis, aValue1, aValue2);
        for (int i = 0; i < 10; i++) {
            int result = instance.readNewValue();
            System.out.println("value result=" + result);
            // Both bounds are inclusive: 0 and 4095 pass, and only values below 0 or above 4095
            // fail.
            if (result < aValue1 || result > aValue2) {
                Assert.fail("result out of range");
            }
        }
    }

}
