/*
 * Tests the carousel software against simulated hardware. A subsystem is booted from a description
 * file and components are looked up by name into static fields that every test shares. Before each
 * test, socket1 is moved to STANDBY with both its clamps locked on a filter. Each test then sets
 * simulated lock sensors or the gateway, calls updateStateWithSensors so the carousel reads them,
 * and asserts on clamp and filter state. Simulated sensor changes only take effect after that
 * refresh, and the tests that change them lock both clamps again at the end.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.util.concurrent.TimeUnit;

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
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.scripting.CCS;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.CarouselClamp;
import org.galvirio.ccs.subsystems.fcs.CarouselMain;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.FilterManager;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCanOpenADC;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselClampLockSensor;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselController;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuCarouselStandalonePlutoGateway;

/**
 * Test of FCS carousel software.
 *
 */
public class SftCarouselToto extends CcsTestCaseTemplate {

    /**
     * Holds the booted subsystem for the whole class: started in before() and shut down in
     * after().
     */
    private static Subsystem carouselSubsystem = null;
    private static CarouselMain main;

    private static Carousel carousel;
    private static SimuCarouselController carouselController;
    private static SimuCarouselStandalonePlutoGateway plutoGateway;
    private static SimuCanOpenADC ai814;
    private static FilterManager filterManager;
    private static ComponentLookup lookup;
    /**
     * Encoder position at which socket1 sits at STANDBY, read from the carousel configuration;
     * setUp drives the simulated controller to this value.
     */
    private static int socket1StandbyPos;

    /**
     * JUnit builds a new instance for each test method, after before() has run, so carousel is
     * already looked up here; reading it any earlier would throw a NullPointerException.
     */
    public SftCarouselToto() {
        socket1StandbyPos = carousel.getSocketByName("socket1").getStandbyPosition();
    }

    /**
     * Runs once before all tests, so every test shares one running subsystem and its component
     * state.
     */
    @BeforeClass
    public static void before() throws Exception {
        System.out.println("********************************************************************************");
        System.out.println("                   TESTS OF SFT CAROUSEL IN STANDALONE MODE");
        System.out.println("********************************************************************************");
        // The scripting environment must be initialized before the subsystem is built from its
        // file.
        CCS.initializeScriptingEnvironment();
        carouselSubsystem = BootUtils.getSubsystemFromFile("testSftCarouselClamp", "");
        carouselSubsystem.startAgent();
        // Blocks for up to 60 seconds until the agent is OPERATIONAL, so the component lookups
        // below see fully built components.
        carouselSubsystem.waitFor(state -> state.isInState(PhaseState.OPERATIONAL), 60, TimeUnit.SECONDS);
        lookup = carouselSubsystem.getComponentLookup();
        main = (CarouselMain) lookup.getComponentByName("main");
        carousel = (Carousel) lookup.getComponentByName("carousel");
        carouselController = (SimuCarouselController) lookup.getComponentByName("carouselController");
        // Reads the simulated sensors once so the carousel state is known before the first setUp
        // asserts on it.
        carousel.updateStateWithSensors(); 
        plutoGateway = (SimuCarouselStandalonePlutoGateway) lookup.getComponentByName("fakePlutoGateway");
        ai814 = (SimuCanOpenADC) lookup.getComponentByName("ai814");
    }

    /**
     * Runs once after all tests and tears down in the reverse order of before().
     */
    @AfterClass
    public static void after() throws Exception {
        System.out.println("*******************************************************************");
        System.out.println("********* end of TESTS OF CAROUSEL IN STANDALONE MODE *************");
        System.out.println("*******************************************************************");
        carouselSubsystem.shutdown();
        // Waits for up to 30 seconds for OFF_LINE before the scripting environment it depends on
        // is shut down.
        carouselSubsystem.waitFor(state -> state.isInState(PhaseState.OFF_LINE), 30, TimeUnit.SECONDS);
        CCS.shutdownScriptingEnvironment();

    }

    /**
     * Restores the shared state before every test, because the tests run in an unspecified order
     * on the same subsystem.
     */
    @Before
    public void setUp() throws FcsHardwareException, DriverException {
        System.out.println("#############################################");
        System.out.println("###            CarouselTest               ###");
        System.out.println("###Go back to initial conditions:");
        System.out.println("###   socket1 at STANDBY");
        System.out.println("###   carousel holding a filter at STANDBY");
        System.out.println("###   socket at STANDBY CLAMPEDONFILTER");
        System.out.println("#############################################");
        // Clears alerts raised by earlier tests, such as the sensor-disagreement error in
        // testClamps.
        carouselSubsystem.getAlertService().clearAllAlerts();
        // Setting the simulated controller position does not move the carousel model;
        // updatePosition must read it back before getPosition matches.
        carouselController.setSsiPosition(socket1StandbyPos);
        carousel.updatePosition();
        Assert.assertEquals("carousel position is socket1 STANDBY position", socket1StandbyPos, carousel.getPosition());
        Assert.assertEquals("socket in STANDBY is socket1", "socket1", carousel.getSocketAtStandby().getName());
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXminus().getLockSensor()).simulateClampIsLOCKED();
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXplus().getLockSensor()).simulateClampIsLOCKED();
        // The lock sensor simulation only changes the sensors; this refresh is what makes the
        // socket report CLAMPEDONFILTER.
        carousel.updateStateWithSensors();
        Assert.assertTrue("carousel is holding a filter at STANDBY", carousel.isHoldingFilterAtStandby());
        Assert.assertTrue("Socket at STANDBY is LOCKED again.", carousel.getSocketAtStandby().isClampedOnFilter());
    }

    @Test
    public void testClamps() throws FcsHardwareException, DriverException {
        System.out.println("*** test of clamps state ***");
        // Indices 1 to 4 cover the four sockets, each checked through its Xminus and Xplus clamp
        // components.
        for (int i = 1; i < 5; i++) {
            String clampXminusName = "clampXminus" + i;
            System.out.println("Checking ClampState for " + clampXminusName);
            CarouselClamp clampXminus = (CarouselClamp) lookup.getComponentByName(clampXminusName);
            Assert.assertTrue(clampXminusName + " contains a filter.", clampXminus.isFilterEngaged());
            Assert.assertTrue(clampXminusName + " is LOCKED.", clampXminus.isLocked());

            String clampXplusName = "clampXplus" + i;
            System.out.println("Checking ClampState for " + clampXplusName);
            CarouselClamp clampXplus = (CarouselClamp) lookup.getComponentByName(clampXplusName);
            Assert.assertTrue(clampXplusName + " contains a filter.", clampXplus.isFilterEngaged());
            Assert.assertTrue(clampXplusName + " is LOCKED.", clampXplus.isLocked());
        }

        System.out.println("Test clamps state is in error state");
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXminus().getLockSensor()).simulateClampIsUNLOCKED();
        // Only the Xminus sensor was unlocked while Xplus is still locked, so the two clamps
        // disagree and the refresh is expected to throw FcsHardwareException.
        try {
            carousel.updateStateWithSensors();
            Assert.fail("Clamps state are in error. Should raise an Exception: ClampsOrLatchesDisagreeException");
        } catch (FcsHardwareException ex) {
            System.out.println("Clamps state are in error. Exception raised: " + ex);
        }

        // With both sensors unlocked the clamps agree again, so the refresh succeeds but the
        // socket is no longer clamped on the filter.
        System.out.println("Test unLockClamps when a filter is not clamped at standby");
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXminus().getLockSensor()).simulateClampIsUNLOCKED();
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXplus().getLockSensor()).simulateClampIsUNLOCKED();
        carousel.updateStateWithSensors();
        Assert.assertFalse("Clamps at STANDBY are not ClampedOnFilter.", carousel.getSocketAtStandby().isClampedOnFilter());
        
        // Either a rejection or a failure satisfies the test; the only requirement is that
        // unlockClamps does not succeed when nothing is clamped.
        try {
            carousel.unlockClamps();
            Assert.fail("Clamps at STANDBY are not ClampedOnFilter. unlockClamps should raise an Exception.");
        } catch (RejectedCommandException | FailedCommandException ex) {
            System.out.println("Clamps at STANDBY are not ClampedOnFilter. Raised exception=" + ex);
        }
        
        // Re-locking both sensors and refreshing returns the socket to the state setUp expects.
        System.out.println("Go back to initial conditions");
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXminus().getLockSensor()).simulateClampIsLOCKED();
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXplus().getLockSensor()).simulateClampIsLOCKED();
        carousel.updateStateWithSensors();
        Assert.assertTrue("Clamps at STANDBY are LOCKED again.", carousel.getSocketAtStandby().isClampedOnFilter());
    }

   
    /**
     * Checks that unlockClamps is refused until the autochanger is seen holding the filter, and
     * that it then unclamps only the socket at STANDBY.
     */
    @Test
    public void testClampSensors() throws DriverException {
        System.out.println("*** testClampSensors ***");
        // After setUp the gateway has not simulated the autochanger holding the filter, so this
        // unlock must not succeed.
        try {
            carousel.unlockClamps();
            Assert.fail("Filter is not held by fakeAutochanger. unlockClamps should raise an Exception.");
        } catch (RejectedCommandException | FailedCommandException ex) {
            System.out.println("Filter is not held by fakeAutochanger. Raised exception=" + ex);
        }

        plutoGateway.simulateAutochangerIsHoldingFilter();
        // Refreshing through main rather than carousel also updates the gateway state, which is
        // what isAutochangerHoldingFilter reports.
        main.updateStateWithSensors();

        Assert.assertTrue("carousel is still holding filter at STANDBY", carousel.isHoldingFilterAtStandby());
        Assert.assertTrue("filter is also held by autochanger", carousel.isAutochangerHoldingFilter());
        // The filter is now held by both the carousel and the autochanger, so unlocking is
        // accepted and the STANDBY socket becomes UNCLAMPEDONFILTER.
        carousel.unlockClamps();

        Assert.assertEquals("socket at STANDBY is ", FcsEnumerations.FilterClampState.UNCLAMPEDONFILTER, carousel.getSocketAtStandby().getClampsState());

        // Indices 2 to 4 are the sockets not at STANDBY; they must stay CLAMPEDONFILTER, which
        // shows that the unlock acted on one socket only.
        for (int i = 2; i < 5; i++) {
            String socketName = "socket" + i;
            Assert.assertEquals("sockets else than socket1 are CLAMPEDONFILTER", FcsEnumerations.FilterClampState.CLAMPEDONFILTER, carousel.getSocketByName(socketName).getClampsState());
        }

        // Re-locks the STANDBY socket's sensors so the socket is clamped on the filter again, as
        // the other tests expect.
        System.out.println("Go back to initial conditions");
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXminus().getLockSensor()).simulateClampIsLOCKED();
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXplus().getLockSensor()).simulateClampIsLOCKED();
        carousel.updateStateWithSensors();
        Assert.assertTrue("Clamps at STANDBY are LOCKED again.", carousel.getSocketAtStandby().isClampedOnFilter());
    }

    /**
     * With both STANDBY clamps unlocked, the carousel must report that it does not hold a filter
     * there even though a filter is still engaged.
     */
    @Test
    public void testIsHoldingFilter() throws FcsHardwareException, DriverException {
        System.out.println("*** test of isHoldingFilterAtStandby ***");
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXminus().getLockSensor()).simulateClampIsUNLOCKED();
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXplus().getLockSensor()).simulateClampIsUNLOCKED();
        carousel.updateStateWithSensors();
        Assert.assertFalse("carousel is NOT holding a filter at STANDBY", carousel.isHoldingFilterAtStandby());

        System.out.println("Go back to initial conditions");
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXminus().getLockSensor()).simulateClampIsLOCKED();
        ((SimuCarouselClampLockSensor) carousel.getSocketAtStandby().getClampXplus().getLockSensor()).simulateClampIsLOCKED();
        carousel.updateStateWithSensors();
        Assert.assertTrue("Clamps at STANDBY are LOCKED again.", carousel.getSocketAtStandby().isClampedOnFilter());
    }

  

}
