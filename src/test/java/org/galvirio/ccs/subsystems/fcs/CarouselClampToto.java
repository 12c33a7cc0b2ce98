/*
 * Exercises CarouselClamp against a simulated subsystem booted from the "testCarouselClamp"
 * description. Two clamps (X- and X+), their simulated controllers, sensors, a simulated CAN
 * interface, a CanOpenProxy and a simulated TTC580 are looked up once and shared by every test
 * through static fields. Class setup gives both clamps identical lock and filter-presence
 * thresholds. Each test then drives the TTC580 simulator into a scenario and decodes the raw PDO
 * with TTC580Utils; where clamp state is checked, it pushes the data through
 * tcpProxy.updatePDOData() before asking the clamp to update its status. Expected raw values are
 * derived from the threshold constants, so changing one changes every expectation built from it.
 */
package org.galvirio.ccs.subsystems.fcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.ConfigurationState;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterClampState;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterPresenceStatus;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampController;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuTTC580;
import org.galvirio.ccs.subsystems.fcs.utils.TTC580Utils;

/**
 * tests for class CarouselClamp set the PDO data from simulated partner
 * (PDOProxy implementation) each test needs to update simulated TTC580 sensor
 * and the partendCanInterface.sync() to read
 *
 */
public class CarouselClampToto {

    /**
     * Booted subsystem, created in before() and shut down in after(), so every test sees the same
     * running agent and the same component instances.
     */
    private static Subsystem subs = null;
    /**
     * X- clamp under test; all tests that check clamp status or sensor values use this one, and
     * its controller is assigned explicitly in before().
     */
    private static CarouselClamp clampXminus1;
    /**
     * X+ clamp; the tests on it check only the raw PDO fields the simulator writes, not the
     * clamp's own status.
     */
    private static CarouselClamp clampXplus1;
    private static SimuCarouselClampController clampXminusController;
    private static SimuCarouselClampController clampXplusController;
    private static ComponentLookup lookup;
    /**
     * Sensors looked up by path so tests can check that the clamp exposes these same instances and
     * can read their converted values.
     */
    private static CarouselClampSensor filterPresenceXminusSensor1;
    private static CarouselClampSensor lockSensorXminus1;
    /**
     * Simulated CAN interface and proxy; both are synced and printed for diagnostics, and the
     * tests call tcpProxy.updatePDOData() after each simulated change before reading sensors or
     * clamp status.
     */
    private static SimuCanOpenInterface canInterface;
    private static CanOpenProxy tcpProxy;
    /**
     * Simulated TTC580 whose PDO1 word carries the lock and filter-presence readings for both
     * clamps; tests set it directly or through its simulate methods.
     */
    private static SimuTTC580 hyttc580;

    //data initialisation for 2 clamps X- and X+
    private static short socketID = 1;
    /**
     * Lock thresholds in sensor units, applied to both clamps; the simulated locked reading is
     * expected at LOCKMAX/4 = 750 raw and the unlocked one at (LOCKA/4) - 10 = 240 raw.
     */
    private static int LOCKA = 1000;
    private static int LOCKB = 2000;
    private static int LOCKMAX = 3000;
    /**
     * Filter-presence thresholds in ascending order (500 < 1500 < 2500); the filter tests expect
     * readings below the first, between consecutive pairs, or above the last.
     */
    private static int FILTERPRESENCEMIN = 500;
    private static int FILTERPRESENCEA = 1500;
    private static int FILTERPRESENCEB = 2500;

    public CarouselClampToto() {
    }

    /**
     * Runs once for the class: boot, wait for CONFIGURED, look up components, initialize the
     * simulated hardware, then configure thresholds. The thresholds must be set before any test,
     * because the simulator methods receive the clamp and every expected value is computed from
     * these constants.
     */
    @BeforeClass
    public static void before() throws Exception {
        System.out.println("********************************************************************************");
        System.out.println("                   TESTS OF CAROUSEL CLAMP");
        System.out.println("********************************************************************************");
        subs = BootUtils.getSubsystemFromFile("testCarouselClamp", "");
        subs.startAgent();
        // Blocks for up to 60 seconds waiting for the CONFIGURED state before any component is
        // looked up and cast.
        subs.getAgentService(AgentStateService.class).waitFor(state -> state.isInState(ConfigurationState.CONFIGURED), 60, TimeUnit.SECONDS);

        lookup = subs.getComponentLookup();
        clampXminus1 = (CarouselClamp) lookup.getComponentByPath("clampXminus1");
        clampXminusController = (SimuCarouselClampController) lookup.getComponentByPath("clampXminusController");
        // Each simulated controller is initialized and must then report isInitialized(); a failure
        // here fails the whole class in setup.
        clampXminusController.initializeAndCheckHardware();
        Assert.assertTrue("carouselController is initialized", clampXminusController.isInitialized());
        clampXplus1 = (CarouselClamp) lookup.getComponentByPath("clampXplus1");
        clampXplusController = (SimuCarouselClampController) lookup.getComponentByPath("clampXplusController");
        clampXplusController.initializeAndCheckHardware();
        Assert.assertTrue("carouselController is initialized", clampXplusController.isInitialized());

        filterPresenceXminusSensor1 = (CarouselClampSensor) lookup.getComponentByPath("filterPresenceXminus1");
        lockSensorXminus1 = (CarouselClampSensor) lookup.getComponentByPath("lockSensorXminus1");
        canInterface = (SimuCanOpenInterface) lookup.getComponentByPath("canInterface");
        tcpProxy = (CanOpenProxy) lookup.getComponentByPath("tcpProxy");
        hyttc580 = (SimuTTC580) lookup.getComponentByPath("hyttc580");

        System.out.println("***  initialization ***");
        // Only the X- clamp is given its controller explicitly.
        clampXminus1.setController(clampXminusController);
        System.out.println("getLockStatus");
        // Before any PDO data has been read, the lock status is expected to be UNKNOWN, so this
        // check has to stay ahead of the first sync and status update.
        LockStatus expResult = LockStatus.UNKNOWN;
        LockStatus result = clampXminus1.getLockStatus();
        assertEquals("At beginning LockStatus is UNKNOWN", expResult, result);

        System.out.println("=> ttc580 = " + hyttc580.toString());
        // The TTC580 simulator is initialized only after the UNKNOWN check; then the CAN interface
        // and the proxy are each synced once and their PDO data printed.
        hyttc580.initializeAndCheckHardware();

        System.out.println("=> canInterface pdoData=" + canInterface.sync().toString());
        System.out.println("=> tcpProxy pdoData=" + tcpProxy.sync().toString());

        //initialize the lock configurations
        clampXminus1.setLockSensorValueA(LOCKA);
        // Both clamps receive identical lock thresholds, which lets the X- and X+ tests reuse the
        // same expected values.
        clampXminus1.setLockSensorValueB(LOCKB);
        clampXminus1.setLockSensorMaxValue(LOCKMAX);
        clampXplus1.setLockSensorValueA(LOCKA);
        clampXplus1.setLockSensorValueB(LOCKB);
        clampXplus1.setLockSensorMaxValue(LOCKMAX);

        //initialize the filter presence configurations
        clampXminus1.setFilterPresenceOffset1(FILTERPRESENCEMIN);
        // Offset1, Offset2 and ValueB take FILTERPRESENCEMIN, FILTERPRESENCEA and FILTERPRESENCEB
        // respectively; the getter tests below read them back under the A, B and C names.
        clampXminus1.setFilterPresenceOffset2(FILTERPRESENCEA);
        clampXminus1.setFilterPresenceValueB(FILTERPRESENCEB);
        clampXplus1.setFilterPresenceOffset1(FILTERPRESENCEMIN);
        clampXplus1.setFilterPresenceOffset2(FILTERPRESENCEA);
        clampXplus1.setFilterPresenceValueB(FILTERPRESENCEB);
    }

    /**
     * Runs once after all tests: shuts the agent down and waits up to 30 seconds for OFF_LINE.
     */
    @AfterClass
    public static void after() throws Exception {
        System.out.println("*******************************************************************");
        System.out.println("********* end of TESTS OF CAROUSEL CLAMP              *************"); 
        System.out.println("*******************************************************************");
        subs.shutdownAgent();
        subs.getAgentService(AgentStateService.class).waitFor(state -> state.isInState(PhaseState.OFF_LINE), 30, TimeUnit.SECONDS);
    }

    /**
     * Runs before every test, so each one starts from the same PDO1 word whatever the previous
     * test simulated.
     */
    @Before
    public void setUp() throws DriverException {
        //simulate values returned by comptroller for X-/A
        long pdoVal = (long) (Math.pow(2, 61));
        // Math.pow(2, 61) is exact as a double, so the cast yields a long with only bit 61 set;
        // the assertion requires getSocketId to map that word to socket 1.
        hyttc580.setPdo1(pdoVal);
        short expResult = 1;
        short result = hyttc580.getSocketId(pdoVal);
        assertEquals("pdoVal = " + pdoVal + " => socketID should be = " + result, expResult, result);
        //by default send get socket not standby!
        hyttc580.simulateSocketNotAtStandby((short) 2);

    }

    @After
    public void tearDown() {
    }

    /**
     * Test of getLockSensorValueA method, of class CarouselClamp.
     */
    @Test
    public void testGetLockSensorValueA() {
        System.out.println("getLockSensorValueA");
        int expResult = LOCKA;
        // Reads back the value set in before(); it depends only on class setup, not on the current
        // PDO state.
        int result = clampXminus1.getLockSensorValueA();
        assertEquals("lockSensorValueA", expResult, result);

    }

    /**
     * Test of getLockSensorValueB method, of class CarouselClamp.
     */
    @Test
    public void testGetLockSensorValueB() {
        System.out.println("getLockSensorValueB");
        int expResult = LOCKB;
        int result = clampXminus1.getLockSensorValueB();
        assertEquals("lockSensorValueB", expResult, result);
    }

    /**
     * Test of getLockSensorMaxValue method, of class CarouselClamp.
     */
    @Test
    public void testGetLockSensorValueC() {
        System.out.println("getLockSensorValueC");
        int expResult = LOCKMAX;
        int result = clampXminus1.getLockSensorMaxValue();
        assertEquals("lockSensorValueB", expResult, result);
    }

    /**
     * Test of getFilterPresenceOffset1 method, of class CarouselClamp.
     */
    @Test
    public void testGetFilterPresenceValueA() {
        System.out.println("getFilterPresenceValueA");
        int expResult = FILTERPRESENCEMIN;
        int result = clampXminus1.getFilterPresenceOffset1();
        assertEquals("filterPresenceValueA", expResult, result);
    }

    @Test
    public void testGetFilterPresenceValueB() {
        System.out.println("getFilterPresenceValueB");
        int expResult = FILTERPRESENCEA;
        int result = clampXminus1.getFilterPresenceOffset2();
        assertEquals("filterPresenceValueB", expResult, result);
    }

    @Test
    public void testGetFilterPresenceValueC() {
        System.out.println("getFilterPresenceValueC");
        int expResult = FILTERPRESENCEB;
        int result = clampXminus1.getFilterPresenceValueB();
        assertEquals("filterPresenceValueC", expResult, result);
    }

    @Test
    public void testGetFilterPresenceSensor() {
        System.out.println("getFilterPresenceSensor");
        // Identity check: the clamp must expose the very sensor instance registered under
        // filterPresenceXminus1.
        assertEquals("filterPresenceSensor", filterPresenceXminusSensor1, clampXminus1.getFilterPresenceSensor());
    }

    /**
     * Test of getLockSensor method, of class CarouselClamp.
     */
    @Test
    public void testGetLockSensor() {
        System.out.println("getLockSensor");
        assertEquals("lockSensor", lockSensorXminus1, clampXminus1.getLockSensor());
    }

    @Test
    public void testMyDevicesReady() {
        System.out.println("myDevicesReady");
        // Checked after both controllers were initialized in before().
        assertTrue("clamp simulated hardware is ready", clampXminus1.myDevicesReady());
    }

    /**
     * Test of simulateClampIsLocked method, of class SimuTTC580, for clamp X-.
     */
    @Test
    public void testSimulateClampXminusIsLocked() throws DriverException {
        System.out.println("###simulateClampXIsLocked of class SimuTTC580");
        // The simulator writes a lock reading for the X- clamp; 750 raw is expected, LOCKMAX of
        // 3000 divided by 4.
        hyttc580.simulateClampIsLocked(clampXminus1);
        int lockValue = TTC580Utils.getLockXm(hyttc580.getPdo1());
        int exprResult = LOCKMAX / 4;
        assertEquals("lockValue", exprResult, lockValue);
        // The new word is pushed through the proxy and then the clamp recomputes its lock status,
        // in that order, before LOCKED is asserted.
        tcpProxy.updatePDOData();
        clampXminus1.updateLockStatus();
        assertEquals("clampXminus1 lockStatus", LockStatus.LOCKED, clampXminus1.getLockStatus());
        assertTrue("clampXminus1 is LOCKED", clampXminus1.isLocked());
    }

    /**
     * Test of simulateClampIsUnlocked method, of class SimuTTC580, for clamp X-.
     */
    @Test
    public void testSimulateClampXminusIsUnlocked() throws DriverException {
        System.out.println("###simulateClampXminusIsUnlocked of class SimuTTC580");
        hyttc580.simulateClampIsUnlocked(clampXminus1);
        int lockValue = TTC580Utils.getLockXm(hyttc580.getPdo1());
        // Unlocked reading is (1000 / 4) - 10 = 240 raw, below LOCKA expressed in raw units.
        int exprResult = (LOCKA / 4) - 10;
        assertEquals("lockValue", exprResult, lockValue);
        tcpProxy.updatePDOData();
        clampXminus1.updateLockStatus();
        assertEquals("clampXminus1 lockStatus", LockStatus.UNLOCKED, clampXminus1.getLockStatus());
        assertFalse("clampXminus1 is UNLOCKED", clampXminus1.isLocked());
    }

    /**
     * Test of simulateClampIsLocked method, of class SimuTTC580, for clamp X+.
     */
    @Test
    public void testSimulateClampXplusIsLocked() {
        System.out.println("###simulateClampXplusIsLocked of class SimuTTC580");
        hyttc580.simulateClampIsLocked(clampXplus1);
        // Only the raw X+ field is checked; the clamp's status is not updated here.
        int lockValue = TTC580Utils.getLockXp(hyttc580.getPdo1());
        int exprResult = LOCKMAX / 4;
        assertEquals("lockValue", exprResult, lockValue);
    }

    /**
     * Test of simulateClampFilterIsLockable method, of class SimuTTC580, for clamp X-.
     */
    @Test
    public void testSimulateClampXminusFilterIsLockable() {
        System.out.println("###simulateClampXminusFilterIsLockable of class SimuTTC580");
        hyttc580.simulateClampFilterIsLockable(clampXminus1);
        // Midpoint of FILTERPRESENCEMIN and FILTERPRESENCEA in raw units: (500 + 1500) / 8 = 250,
        // that is 1000 / 4.
        int expResult = (FILTERPRESENCEMIN + FILTERPRESENCEA) / 8;
        assertEquals("filterPresenceX-", expResult, TTC580Utils.getFilterPresenceXm(hyttc580.getPdo1()));
    }

    /**
     * Test of simulateClampFilterIsLockable method, of class SimuTTC580, for clamp X+.
     */
    @Test
    public void testSimulateClampXplusFilterIsLockable() {
        System.out.println("###simulateClampXplusFilterIsLockable of class SimuTTC580");
        hyttc580.simulateClampFilterIsLockable(clampXplus1);
        int expResult = (FILTERPRESENCEMIN + FILTERPRESENCEA) / 8;
        assertEquals("filterPresenceX+", expResult, TTC580Utils.getFilterPresenceXp(hyttc580.getPdo1()));
    }

    /**
     * Test of simulateClampIsUnlocked method, of class SimuTTC580, for clamp X+.
     */
    @Test
    public void testSimulateClampXplusIsUnlocked() {
        System.out.println("###simulateClampXplusIsUnlocked of class SimuTTC580");

        hyttc580.simulateClampIsUnlocked(clampXplus1);
        int lockValue = TTC580Utils.getLockXp(hyttc580.getPdo1());
        int exprResult = (LOCKA / 4) - 10;
        assertEquals("lockValue", exprResult, lockValue);
    }

    /**
     * Test of simulateClampFilterIsNotLockable method, of class
     * SimuTTC580, for clamp X-.
     */
    @Test
    public void testSimulateClampXminusFilterIsNotLockable() {
        System.out.println("###simulateClampXminusFilterIsNotLockable of class SimuTTC580");
        hyttc580.simulateClampFilterIsNotLockable(clampXminus1);
        // (1500 + 2500) / 8 = 500 raw, the midpoint of FILTERPRESENCEA and FILTERPRESENCEB divided
        // by 4.
        int expResult = (FILTERPRESENCEA + FILTERPRESENCEB) / 8;
        assertEquals("filterPresenceX-", expResult, TTC580Utils.getFilterPresenceXm(hyttc580.getPdo1()));
    }

    /**
     * Test of simulateClampFilterIsNotLockable method, of class
     * SimuTTC580, for clamp X+.
     */
    @Test
    public void testSimulateClampXplusFilterIsNotLockable() {
        System.out.println("###simulateClampXplusFilterIsNotLockable of class SimuTTC580");
        hyttc580.simulateClampFilterIsNotLockable(clampXplus1);
        int expResult = (FILTERPRESENCEA + FILTERPRESENCEB) / 8;
        assertEquals("filterPresenceX+", expResult, TTC580Utils.getFilterPresenceXp(hyttc580.getPdo1()));
    }

    /**
     * Test of simulateClampNoFilter method, of class SimuTTC580, for clamp X-.
     */
    @Test
    public void testSimulateClampXminusNoFilter() {
        System.out.println("###simulateClampXminusNoFilter of class SimuTTC580");
        hyttc580.simulateClampNoFilter(clampXminus1);
        // 2500 / 4 + 1 = 626 raw, one step above FILTERPRESENCEB in raw units.
        int expResult = (FILTERPRESENCEB / 4) + 1;
        assertEquals("filterPresenceX-", expResult, TTC580Utils.getFilterPresenceXm(hyttc580.getPdo1()));
    }

    /**
     * Test of simulateClampNoFilter method, of class SimuTTC580, for clamp X+.
     */
    @Test
    public void testSimulateClampXplusNoFilter() {
        System.out.println("###simulateClampXplusNoFilter of class SimuTTC580");
        hyttc580.simulateClampNoFilter(clampXplus1);
        int expResult = (FILTERPRESENCEB / 4) + 1;
        assertEquals("filterPresenceX+", expResult, TTC580Utils.getFilterPresenceXp(hyttc580.getPdo1()));
    }

    /**
     * Test of simulateClampFilterIsInError method, of class SimuTTC580, for clamp X-.
     */
    @Test
    public void testSimulateClampXminusFilterIsInError() {
        System.out.println("###simulateClampXminusFilterIsInError of class SimuTTC580");
        hyttc580.simulateClampFilterIsInError(clampXminus1);
        // 500 / 4 - 1 = 124 raw, one step below FILTERPRESENCEMIN in raw units.
        int expResult = (FILTERPRESENCEMIN / 4) - 1;
        assertEquals("filterPresenceX-", expResult, TTC580Utils.getFilterPresenceXm(hyttc580.getPdo1()));
    }

    /**
     * Test of simulateClampFilterIsInError method, of class SimuTTC580, for clamp X+.
     */
    @Test
    public void testSimulateClampXplusFilterIsInError() {
        System.out.println("###simulateClampXplusFilterIsInError");
        hyttc580.simulateClampFilterIsInError(clampXplus1);
        int expResult = (FILTERPRESENCEMIN / 4) - 1;
        assertEquals("filterPresenceX+", expResult, TTC580Utils.getFilterPresenceXp(hyttc580.getPdo1()));
    }

    /**
     * Test of updatePDOData method, of class CanOpenProxy, with a raw PDO value.
     */
    @Test
    public void testUpdateSensorsFromPDO() throws Exception {
        // Raw PDO1 word written directly rather than through a simulate method; an
        // IllegalArgumentException from updatePDOData is caught and printed, so the test fails
        // only on other exceptions.
        long pdo1Value = 268432740;
        hyttc580.setPdo1(pdo1Value);
        System.out.println("updateSensorsFromPDO");
        try {
            tcpProxy.updatePDOData();
        } catch (IllegalArgumentException ex) {
            System.out.println("bad initialisation of socketID." + ex);
        }
    }

    /**
     * Test of isLocked method, of class CarouselClamp.
     */
    @Test
    public void testIsLocked() throws DriverException {
        System.out.println("isLocked");
        //first lock the clamp then update the PDO data and the sensor
        hyttc580.simulateClampIsLocked(clampXminus1);
        tcpProxy.updatePDOData();
        clampXminus1.updateLockStatus();
        // The lock sensor value is expected to be four times the raw field, 4 * 750 = 3000, which
        // the next assertion also requires to equal LOCKMAX.
        int expResult = 4 * TTC580Utils.getLockXm(hyttc580.getPdo1());
        assertEquals("lockValue", expResult, clampXminus1.getLockSensor().getValue());
        System.out.println("lockSensorValue=" + lockSensorXminus1.getValue());
        expResult = LOCKMAX;
        assertEquals("lockSensorXminus1.getValue()", expResult, lockSensorXminus1.getValue());

        // A second updateLockStatus with unchanged PDO data must still give LOCKED.
        clampXminus1.updateLockStatus();
        assertEquals(LockStatus.LOCKED, clampXminus1.getLockStatus());
        assertTrue("clamp is LOCKED", clampXminus1.isLocked());

        //Test the same things but when clamp is unlocked
        hyttc580.simulateClampIsUnlocked(clampXminus1);
        // Same proxy-then-clamp update order for the unlocked reading of 240 raw.
        tcpProxy.updatePDOData();
        clampXminus1.updateLockStatus();

        assertEquals(LockStatus.UNLOCKED, clampXminus1.getLockStatus());
        assertFalse("clamp is UNLOCKED", clampXminus1.isLocked());
    }

    /**
     * Test of isFilterEngaged method, of class CarouselClamp.
     */
    @Test
    public void testIsFilterEngaged() throws DriverException {
        System.out.println("isFilterEngaged");
        //first simulate a lockable filter then update the PDO data and the sensor
        hyttc580.simulateClampFilterIsLockable(clampXminus1);
        // Each scenario is followed by the proxy update and updateFilterPresenceStatus; only
        // LOCKABLE counts as engaged, while NOFILTER and NOT_LOCKABLE do not.
        tcpProxy.updatePDOData();
        clampXminus1.updateFilterPresenceStatus();

        assertEquals(FilterPresenceStatus.LOCKABLE, clampXminus1.getFilterPresenceStatus());
        assertTrue("filter is engaged", clampXminus1.isFilterEngaged());

        //clamp on NO filter
        hyttc580.simulateClampNoFilter(clampXminus1);
        tcpProxy.updatePDOData();
        clampXminus1.updateFilterPresenceStatus();

        assertEquals(FilterPresenceStatus.NOFILTER, clampXminus1.getFilterPresenceStatus());
        assertFalse("filter is NOT engaged", clampXminus1.isFilterEngaged());
        
        //clamp on filter that is not lockable
        hyttc580.simulateClampFilterIsNotLockable(clampXminus1);
        tcpProxy.updatePDOData();
        clampXminus1.updateFilterPresenceStatus();

        assertEquals(FilterPresenceStatus.NOT_LOCKABLE, clampXminus1.getFilterPresenceStatus());
        assertFalse("filter is NOT engaged", clampXminus1.isFilterEngaged());
    }

    /**
     * Test of updateState method, of class CarouselClamp, using the
     * simulated TTC580 for clampXminus1.
     *
     * @throws DriverException
     */
    @Test
    public void testUpdateState() throws DriverException {
        System.out.println("updateState");
        hyttc580.simulateClampNoFilter(clampXminus1);
        tcpProxy.updatePDOData();
        // With the no-filter reading of 626 raw, the sensor must already exceed FILTERPRESENCEB
        // after one proxy update, before the clamp status is recomputed.
        assertTrue("filterPresenceSensor.getValue() > clamp.getFilterPresenceValueC()",
                filterPresenceXminusSensor1.getValue() > clampXminus1.getFilterPresenceValueB());
        System.out.println("filterPresenceSensor.getValue()=" + filterPresenceXminusSensor1.getValue());
        clampXminus1.updateFilterPresenceStatus();
        System.out.println("filterPresenceSensor.getValue()=" + filterPresenceXminusSensor1.getValue());
        // The repeated updates and syncs only print values; after updateState nothing is asserted,
        // so the test passes unless an exception is thrown.
        clampXminus1.updateFilterPresenceStatus();

        System.out.println("filterPresenceSensor.getValue()=" + filterPresenceXminusSensor1.getValue());
        System.out.println("=> canInterface pdoData=" + canInterface.sync().toString());
        System.out.println("=> tcpProxy pdoData=" + tcpProxy.sync().toString());
        System.out.println("tcpProxy.updatePDOData()");
        tcpProxy.updatePDOData();
        System.out.println("=> canInterface pdoData=" + canInterface.sync().toString());
        System.out.println("=> tcpProxy pdoData=" + tcpProxy.sync().toString());

        clampXminus1.updateFilterPresenceStatus();
        System.out.println("filterPresenceSensor.getValue() after tcpProxy.updatePDOData()=" + filterPresenceXminusSensor1.getValue());
        clampXminus1.updateState();
    }

    /**
     * Test of release method, of class CarouselClamp.
     */
    public void testRelease() {
        // Expects release to be rejected with RejectedCommandException while the clamp is not
        // clamped on a filter, and prints it. The clamp is then set to no filter and unlocked and
        // its state updated, and a second release must leave it READYTOCLAMP.
        System.out.println("release");
        try {
            clampXminus1.release();
        } catch (RejectedCommandException ex) {
            System.out.println("Clamp is not CLAMPEDONFILTER so command release should be rejected");
            System.out.println(ex);
        }
        hyttc580.simulateClampNoFilter(clampXminus1);
        hyttc580.simulateClampIsUnlocked(clampXminus1);
        clampXminus1.updateState();
        clampXminus1.release();
        assertEquals("clamp is now READYTOCLAMP", FilterClampState.READYTOCLAMP, clampXminus1.getClampState());
    }

    /**
     * Test of unlock method, of class CarouselClamp.
     */
    @Test
    public void testUnlock() {
        System.out.println("unlock");
        // Only isLocked is checked after unlock, with no PDO update in between.
        clampXminus1.unlock();
        assertFalse("clamp is now UNLOCKED", clampXminus1.isLocked());
    }

}
