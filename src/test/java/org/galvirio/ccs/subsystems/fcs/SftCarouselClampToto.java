/*
 * Boots a subsystem from the "testSftCarouselClamp" description and checks one carousel clamp
 * against simulated hardware. The static fixtures are looked up by name once in before(), after
 * the subsystem is operational, and every test then shares them. The tests set the simulated lock
 * and filter-presence sensors by hand, then call the clamp's update methods so it recomputes its
 * statuses from those readings. Sensor values set in one test carry over into the next, because
 * the sensor objects are shared.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenADC;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenInterface;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampController;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampFilterPresenceSensor;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampLockSensor;

public class SftCarouselClampToto {

    private static Subsystem subs = null;
    private static CarouselClamp clampXminus;
    private static SimuCarouselClampController clampController;

    private static ComponentLookup lookup;
    private static SimuCarouselClampFilterPresenceSensor filterPresenceSensor;
    private static SimuCarouselClampLockSensor lockSensor;
    private static SimuCanOpenInterface canInterface;
    private static CanOpenProxy tcpProxy;
    private static SimuCanOpenADC adc;

    @BeforeClass
    public static void before() throws Exception {
        System.out.println("********************************************************************************");
        System.out.println("                   TESTS OF SINGLE-FILTER-TEST CAROUSEL CLAMP");
        System.out.println("********************************************************************************");
        subs = BootUtils.getSubsystemFromFile("testSftCarouselClamp", "");
        subs.startAgent();
        // Waits up to 60 seconds for the OPERATIONAL phase before looking up any component by
        // name.
        subs.waitFor(state -> state.isInState(PhaseState.OPERATIONAL), 60L, TimeUnit.SECONDS);
        lookup = subs.getComponentLookup();
        // The casts require the description to build these exact simulation classes; a different
        // class fails here with ClassCastException.
        clampXminus = (CarouselClamp) lookup.getComponentByName("clampXminus");
        clampController = (SimuCarouselClampController) lookup.getComponentByName("clampXminusController");

        //Complete the initialization of the clamp controller.
        clampController.initializeAndCheckHardware();
        // An assertion failure inside @BeforeClass aborts every test in the class, so a controller
        // that fails to initialize stops the whole run here.
        Assert.assertTrue("carouselController is initialized", clampController.isInitialized());

        filterPresenceSensor = (SimuCarouselClampFilterPresenceSensor) lookup.getComponentByName("filterPresenceXminus");
        lockSensor = (SimuCarouselClampLockSensor) lookup.getComponentByName("lockSensorXminus");

        canInterface = (SimuCanOpenInterface) lookup.getComponentByName("canInterface");
        tcpProxy = (CanOpenProxy) lookup.getComponentByName("tcpProxy");
        adc = (SimuCanOpenADC) lookup.getComponentByName("ai814");

        System.out.println("***  initialization ***");
        // The controller is attached before any status update, so the lock status read next is
        // still UNKNOWN, since no update has run yet.
        clampXminus.setController(clampController);
        System.out.println("getLockStatus");
        FcsEnumerations.LockStatus expResult = FcsEnumerations.LockStatus.UNKNOWN;
        FcsEnumerations.LockStatus result = clampXminus.getLockStatus();
        Assert.assertEquals("At beginning LockStatus is UNKNOWN", expResult, result);
        System.out.println("=> adc = " + adc.toString());
        // The ADC is initialized only after the UNKNOWN check; the two sync() calls below are
        // printed for diagnosis and assert nothing.
        adc.initializeAndCheckHardware();
        System.out.println("=> canInterface pdoData="+canInterface.sync().toString());
        System.out.println("=> tcpProxy pdoData="+tcpProxy.sync().toString());
    }

    @AfterClass
    public static void after() throws Exception {
        System.out.println("*******************************************************************");
        System.out.println("********* end of TESTS OF CAROUSEL CLAMP              *************");
        System.out.println("*******************************************************************");
        // Shutdown is followed by a wait of up to 30 seconds for OFF_LINE, so the agent is stopped
        // before the JVM moves on.
        subs.shutdown();
        subs.waitFor(state -> state.isInState(PhaseState.OFF_LINE), 30L, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws DriverException {
    }

    @After
    public void tearDown() {
    }

    @Test
    public void testGetCurrentToUnlock() {
        System.out.println("getCurrentToUnlock");
        // The current and thresholds below are the clamp's configured values; a change to the test
        // description must be mirrored here.
        short expResult = 1500;
        short result = clampXminus.getCurrentToUnlock();
        Assert.assertEquals("currentToUnlock=1500", expResult, result);
    }

    @Test
    public void testGetLockSensorValueA() {
        System.out.println("getLockSensorValueA");
        // Lock-sensor thresholds rise from A to C: 5000, 28800, 32000.
        int expResult = 5000;
        int result = clampXminus.getLockSensorValueA();
        Assert.assertEquals("lockSensorValueA=5000", expResult, result);
    }

    @Test
    public void testGetLockSensorValueB() {
        System.out.println("getLockSensorValueB");
        int expResult = 28800;
        int result = clampXminus.getLockSensorValueB();
        Assert.assertEquals("lockSensorValueB=28800", expResult, result);
    }

    @Test
    public void testGetLockSensorValueC() {
        System.out.println("getLockSensorValueC");
        int expResult = 32000;
        int result = clampXminus.getLockSensorValueC();
        Assert.assertEquals("lockSensorValueB=32000", expResult, result);
    }

    @Test
    public void testGetFilterPresenceValueA() {
        System.out.println("getFilterPresenceValueA");
        // Filter-presence thresholds rise from A to C: 1500, 24400, 32000.
        int expResult = 1500;
        int result = clampXminus.getFilterPresenceValueA();
        Assert.assertEquals("filterPresenceValueA=1500", expResult, result);
    }

    @Test
    public void testGetFilterPresenceValueB() {
        System.out.println("getFilterPresenceValueB");
        int expResult = 24400;
        int result = clampXminus.getFilterPresenceValueB();
        Assert.assertEquals("filterPresenceValueB=24400", expResult, result);
    }

    @Test
    public void testGetFilterPresenceValueC() {
        System.out.println("getFilterPresenceValueC");
        int expResult = 32000;
        int result = clampXminus.getFilterPresenceValueC();
        Assert.assertEquals("filterPresenceValueC=32000", expResult, result);
    }

    @Test
    public void testGetFilterPresenceSensor() {
        System.out.println("getFilterPresenceSensor");
        // Passes only if the clamp holds the same sensor component that the lookup returned under
        // "filterPresenceXminus".
        Assert.assertEquals("filterPresenceSensor", filterPresenceSensor, clampXminus.getFilterPresenceSensor());
    }

    @Test
    public void testGetLockSensor() {
        System.out.println("getLockSensor");
        // Passes only if the clamp holds the same component that the lookup returned under
        // "lockSensorXminus".
        Assert.assertEquals("lockSensor", lockSensor, clampXminus.getLockSensor());
    }


    @Test
    public void testMyDevicesReady() {
        System.out.println("myDevicesReady");
        Assert.assertTrue("clamp simulated hardware is ready", clampXminus.myDevicesReady());
    }


    @Test
    public void testIsLocked() {
        System.out.println("isLocked");
        lockSensor.simulateClampIsLOCKED();
        System.out.println("lockSensorValue="+lockSensor.getValue());
        // A simulated LOCKED reading must lie strictly between lockSensorValueB (28800) and
        // lockSensorValueC (32000). These two assertions check that window before the clamp
        // recomputes its status.
        Assert.assertTrue("lockSensor.getValue() < clamp.getLockSensorValueC()",lockSensor.getValue() < clampXminus.getLockSensorValueC());
        Assert.assertTrue("lockSensor.getValue() < clamp.getLockSensorValueC()",lockSensor.getValue() > clampXminus.getLockSensorValueB());
        clampXminus.updateLockStatus();  // we have to do the update manually
                                    // since no refresh thread was created after calling initializeAndCheckHardware()
        Assert.assertEquals(FcsEnumerations.LockStatus.LOCKED, clampXminus.getLockStatus());
        Assert.assertTrue("clamp is LOCKED", clampXminus.isLocked());

        // The UNLOCKED reading must move the status to UNLOCKED once it is recomputed, and
        // isLocked() must then follow it.
        lockSensor.simulateClampIsUNLOCKED();
        clampXminus.updateLockStatus();  // we have to do the update manually
                                    // since no refresh thread was created after calling initializeAndCheckHardware()
        Assert.assertEquals(FcsEnumerations.LockStatus.UNLOCKED, clampXminus.getLockStatus());
        Assert.assertFalse("clamp is UNLOCKED", clampXminus.isLocked());

    }


    @Test
    public void testIsFilterEngaged() {
        System.out.println("isFilterEngaged");
        // Only LOCKABLE counts as engaged; NOFILTER and NOT_LOCKABLE both leave isFilterEngaged()
        // false.
        filterPresenceSensor.simulateFilterIsLockable();
        clampXminus.updateFilterPresenceStatus();
        Assert.assertEquals(FcsEnumerations.FilterPresenceStatus.LOCKABLE, clampXminus.getFilterPresenceStatus());
        Assert.assertTrue("filter is engaged", clampXminus.isFilterEngaged());

        filterPresenceSensor.simulateNoFilter();
        clampXminus.updateFilterPresenceStatus();
        Assert.assertEquals(FcsEnumerations.FilterPresenceStatus.NOFILTER, clampXminus.getFilterPresenceStatus());
        Assert.assertFalse("filter is NOT engaged", clampXminus.isFilterEngaged());

        filterPresenceSensor.simulateFilterIsNotLockable();
        clampXminus.updateFilterPresenceStatus();
        Assert.assertEquals(FcsEnumerations.FilterPresenceStatus.NOT_LOCKABLE, clampXminus.getFilterPresenceStatus());
        Assert.assertFalse("filter is NOT engaged", clampXminus.isFilterEngaged());

    }

    @Test
    public void testUpdateState() throws DriverException {
        System.out.println("updateState");
        filterPresenceSensor.simulateNoFilter();
        // With no filter, the reading must be above filterPresenceValueC (32000).
        Assert.assertTrue("filterPresenceSensor.getValue() > clamp.getFilterPresenceValueC()",
            filterPresenceSensor.getValue() > clampXminus.getFilterPresenceValueC());
        System.out.println("filterPresenceSensor.getValue()=" + filterPresenceSensor.getValue());
        // The status is recomputed twice, with the raw reading printed around each call, to show
        // whether the value changes between reads.
        clampXminus.updateFilterPresenceStatus();  // we have to do the update manually
        System.out.println("filterPresenceSensor.getValue()=" + filterPresenceSensor.getValue());
        clampXminus.updateFilterPresenceStatus();  // we have to do the update manually
                    // since no refresh thread was created after calling initializeAndCheckHardware()
        System.out.println("filterPresenceSensor.getValue()=" + filterPresenceSensor.getValue());

        System.out.println("=> canInterface pdoData="+canInterface.sync().toString());
        System.out.println("=> tcpProxy pdoData="+tcpProxy.sync().toString());
        System.out.println("tcpProxy.updatePDOData()");
        // The PDO data is printed before and after updatePDOData() so the proxy refresh can be
        // compared with the simulated CAN interface.
        tcpProxy.updatePDOData();
        System.out.println("=> canInterface pdoData="+canInterface.sync().toString());
        System.out.println("=> tcpProxy pdoData="+tcpProxy.sync().toString());

        clampXminus.updateFilterPresenceStatus();
        System.out.println("filterPresenceSensor.getValue() after tcpProxy.updatePDOData()=" +
                filterPresenceSensor.getValue());

        // updatingState is read directly as a field, which works because the test shares the
        // clamp's package; it must be false once updateState() has returned.
        clampXminus.updateState();
        Assert.assertFalse("clamp is no more updating", clampXminus.updatingState);
    }


    @Test
    public void testRelease() {
        System.out.println("release");
        try{
            // A RejectedCommandException is only logged here; no assertion depends on it.
            clampXminus.release();  // command is rejected because clamp is not in CLAMPEDONFILTER state
        } catch ( RejectedCommandException ex) {
            System.out.println("Clamp is not CLAMPEDONFILTER so command release should be rejected");
            System.out.println(ex);
        }
        filterPresenceSensor.simulateNoFilter();
        lockSensor.simulateClampIsUNLOCKED();
        // No filter and an unlocked sensor are set, and the clamp state is recomputed before the
        // second release() call, which runs from that state.
        clampXminus.updateState();
        clampXminus.release();
        // The simulated controller drives only the clamps of the socket at STANDBY, not this one:
        // its lock sensor is set by hand, as the clamp locks once the current is off.
        lockSensor.simulateClampIsLOCKED();
        clampXminus.updateState();
        // With no filter present and the lock sensor reading LOCKED, the recomputed clamp state is
        // READYTOCLAMP.
        Assert.assertEquals("clamp is now READYTOCLAMP", FcsEnumerations.FilterClampState.READYTOCLAMP, clampXminus.getClampState());
        // The sensor is left unlocked, as this test left it before: testUnlock, run after it, reads it.
        lockSensor.simulateClampIsUNLOCKED();

    }

    @Test
    public void testUnlock() {
        System.out.println("unlock");
        // isLocked() must be false after unlock(); the lock sensor's current simulated value is
        // whatever the previous tests left.
        clampXminus.unlock();
        Assert.assertFalse("clamp is now UNLOCKED", clampXminus.isLocked());
    }

}
