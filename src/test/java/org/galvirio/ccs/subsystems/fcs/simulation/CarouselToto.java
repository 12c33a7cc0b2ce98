/*
 * JUnit 4 integration tests that boot the carousel subsystem in simulation mode once for the whole
 * class and drive its simulated hardware to check clamp states, rotation rules, homing, position
 * reading and PDO handling. All tests share the static components looked up in before(). The
 * constructor runs for each test after before() and reads socket1's standby position. setUp() then
 * rebuilds the baseline through initializeSimulation(): socket1 at STANDBY with both clamps locked
 * on a filter, and sockets 2 to 5 away from STANDBY. Tests change simulated sensors through the
 * hyttc580, carousel controller and Pluto gateway simulators, refresh the model with
 * updateStateWithSensors() or a similar call, and assert on carousel, socket and clamp state;
 * after() shuts the agent and scripting environment down.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.states.ConfigurationState;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.scripting.CCS;
import org.galvirio.ccs.scripting.jython.JythonScriptExecutorUtils;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.CarouselClamp;
import org.galvirio.ccs.subsystems.fcs.CarouselMain;
import org.galvirio.ccs.subsystems.fcs.CarouselSocket;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.FilterManager;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * Static fields hold one booted subsystem for every test, so any simulator state a test leaves
 * behind carries into the next test unless setUp() sets it again.
 */
public class CarouselToto extends CcsTestCaseTemplate {

    /**
     * All component fields below are static and filled once by before(), so every test method
     * works against the same running subsystem and the same simulator objects.
     */
    private static Subsystem carouselSubsystem = null;
    private static CarouselMain main;
    private static Carousel carousel;
    private static CarouselClamp clampXminus1;
    private static CarouselClamp clampXplus1; //className is CarouselClamp
    private static CarouselClamp clampXminus2;
    private static CarouselClamp clampXplus2; //className is CarouselClamp
    private static CarouselClamp clampXminus3;
    private static CarouselClamp clampXplus3; //className is CarouselClamp
    private static CarouselClamp clampXminus4;
    private static CarouselClamp clampXplus4; //className is CarouselClamp
    private static CarouselClamp clampXminus5;
    private static CarouselClamp clampXplus5; //className is CarouselClamp
    /**
     * Holds the ten clamps, two per socket, and is used only by before() to apply the same sensor
     * settings to each of them.
     */
    private static CarouselClamp[] clampsList;
    private static SimuCarouselController carouselController; //className is SimuCarouselController
    private static SimuCarouselClampController clampXminusController;
    /**
     * Instance field, so each test instance gets its own generator; only testUpdatePosition draws
     * from it.
     */
    private final SecureRandom randomGenerator = new SecureRandom();
    private static SimuCarouselStandalonePlutoGateway plutoGateway; //className is SimuCarouselStandalonePlutoGateway
    private static SimuTTC580 hyttc580; //className is SimuTTC580
    private static FilterManager filterManager; //className is FilterManager
    private static CanOpenProxy tcpProxy;

    /**
     * Kept so tests can fetch components by path at run time, as testClamps does with names built
     * from a loop index.
     */
    private static ComponentLookup lookup;

    private static final String FILTER_U_NAME = "filterU";
    private static final String FILTER_G_NAME = "filterG";
    private static final String FILTER_R_NAME = "filterR";
    private static final String FILTER_I_NAME = "filterI";
    private static final String FILTER_Z_NAME = "filterZ";

    /**
     * These three values and the three FILTERPRESENCE values below are written to every clamp in
     * before(), so all five sockets read simulated sensors against identical settings.
     */
    private static int LOCKA = 1000;
    private static int LOCKB = 2000;
    private static int LOCKC = 3000;

    private static int FILTERPRESENCEA = 500;
    private static int FILTERPRESENCEB = 1500;
    private static int FILTERPRESENCEC = 2500;

    /**
     * Set from socket1 in the constructor, then used as the baseline carousel position by setUp(),
     * initializeSimulation() and testHoming().
     */
    private static int socket1StandbyPos;

    private static CarouselSocket socket1; //className is CarouselSocket
    
    public CarouselToto() {

        // JUnit 4 builds a new instance for each test after before() has run, so carousel is
        // already set here; the static is overwritten with the same value each time and must be
        // set before setUp() passes it to setSsiPosition and initializeSimulation().
        socket1StandbyPos = carousel.getSocketByName("socket1").getStandbyPosition();

    }

    /**
     * Runs once before any test instance is created. It boots the agent in simulation mode, looks
     * up every component the tests use, initializes and homes the carousel, and writes the clamp
     * sensor settings.
     */
    @BeforeClass
    public static void before() throws Exception {
        System.out.println(
                "********************************************************************************");

        System.out.println(
                "                   TESTS OF CAROUSEL IN STANDALONE MODE");

        System.out.println(
                "********************************************************************************");
        // The scripting environment is set up first and shut down last in after(), so it brackets
        // the whole agent lifecycle.
        CCS.initializeScriptingEnvironment(); //Setup Agent and services needed..for scripting       
        //Run in simulation mode
        Properties props = BootstrapResourceUtils.getBootstrapSystemProperties();
        // The run mode is set on the bootstrap properties before the subsystem is loaded and
        // started; the casts to the Simu* classes below rely on the simulated components being the
        // ones built.
        props.setProperty("org.galvirio.ccs.run.mode", "simulation");
        //Start carousel subsystem
        carouselSubsystem = BootUtils.getSubsystemFromFile("carousel", ""); //first arg is the name of the subsystem used in the subsystem description
        carouselSubsystem.startAgent();

        // Blocks until the agent reports CONFIGURED or 60 seconds pass, so the lookups that follow
        // fetch configured components.
        carouselSubsystem.getAgentService(AgentStateService.class).waitFor(
                state -> state.isInState(ConfigurationState.CONFIGURED), 60, TimeUnit.SECONDS);

        lookup = carouselSubsystem.getComponentLookup();

        // Each path is cast to the concrete class the tests need. If the description maps a path
        // to a different class, before() throws ClassCastException and every test in the class
        // fails.
        main = (CarouselMain) lookup.getComponentByPath("main");
        carousel = (Carousel) lookup.getComponentByPath("carousel");
        carouselController = (SimuCarouselController) lookup.getComponentByPath("carouselController");
        clampXminusController = (SimuCarouselClampController) lookup.getComponentByPath("clampXminusController");

        // Hardware readiness, controller initialization and homing are each asserted in turn, so a
        // failure stops the class here instead of showing up later in an unrelated test.
        Assert.assertTrue("carousel hardware is ready", carousel.myDevicesReady());
        carouselController.initializeAndCheckHardware();
        Assert.assertTrue("carouselController is initialized", carouselController.isInitialized());

        carousel.homing();
        Assert.assertTrue("carousel homing is done", carousel.isHomingDone());

        plutoGateway = (SimuCarouselStandalonePlutoGateway) lookup.getComponentByPath("fakePlutoGateway");
        hyttc580 = (SimuTTC580) lookup.getComponentByPath("hyttc580");
        tcpProxy = (CanOpenProxy) lookup.getComponentByPath("tcpProxy");
        filterManager = (FilterManager) lookup.getComponentByPath("filterManager");
        // filterManager.init() runs only here; no test calls it again, so its state carries across
        // all tests.
        filterManager.init();

        clampXminus1 = (CarouselClamp) lookup.getComponentByPath("clampXminus1");
        clampXplus1 = (CarouselClamp) lookup.getComponentByPath("clampXplus1");

        clampXminus2 = (CarouselClamp) lookup.getComponentByPath("clampXminus2");
        clampXplus2 = (CarouselClamp) lookup.getComponentByPath("clampXplus2");

        clampXminus3 = (CarouselClamp) lookup.getComponentByPath("clampXminus3");
        clampXplus3 = (CarouselClamp) lookup.getComponentByPath("clampXplus3");

        clampXminus4 = (CarouselClamp) lookup.getComponentByPath("clampXminus4");
        clampXplus4 = (CarouselClamp) lookup.getComponentByPath("clampXplus4");

        clampXminus5 = (CarouselClamp) lookup.getComponentByPath("clampXminus5");
        clampXplus5 = (CarouselClamp) lookup.getComponentByPath("clampXplus5");

        clampsList = new CarouselClamp[]{clampXminus1, clampXplus1,
            clampXminus2, clampXplus2,
            clampXminus3, clampXplus3,
            clampXminus4, clampXplus4,
            clampXminus5, clampXplus5
        };

        // Every clamp gets the same six values. Simulated readings are therefore interpreted the
        // same way on all five sockets, whichever socket a test puts at STANDBY.
        for (CarouselClamp clamp : clampsList) {
            clamp.setLockSensorValueA(LOCKA);
            clamp.setLockSensorValueB(LOCKB);
            clamp.setLockSensorMaxValue(LOCKC);
            clamp.setFilterPresenceOffset1(FILTERPRESENCEA);
            clamp.setFilterPresenceOffset2(FILTERPRESENCEB);
            clamp.setFilterPresenceValueB(FILTERPRESENCEC);
        }

        socket1 = (CarouselSocket) lookup.getComponentByPath("socket1");
    }

    /**
     * Rebuilds the sensor baseline for all five sockets and is called from setUp() before each
     * test. Both controller PDOs are zeroed first, so the simulate calls start from zero rather
     * than from what the previous test left. Socket1 is placed at STANDBY with both clamps locked
     * and the filter lockable. Socket2 is away from STANDBY with locked clamps. Sockets 3 to 5 are
     * away from STANDBY with only the lockable filter state simulated.
     */
    private static void initializeSimulation() throws DriverException {

        // The hyttc580 simulator is initialized again on every call, before any of its values are
        // set.
        hyttc580.initializeAndCheckHardware();

        carouselController.setPdo1(0);
        carouselController.setPdo2(0);

        //socket1
        System.out.println("socket1 initialization");
        // The controller position is set to socket1's standby position first, and the STANDBY flag
        // for socket1 is set to match it.
        carouselController.simulatePosition(socket1StandbyPos);
        hyttc580.simulateSocketAtStandby((short) 1);
        hyttc580.simulateSlaveStatus((short) 1);
        //clamps clamped on filter
        hyttc580.simulateClampIsLocked(clampXminus1);
        hyttc580.simulateClampIsLocked(clampXplus1);
        hyttc580.simulateClampFilterIsLockable(clampXminus1);
        hyttc580.simulateClampFilterIsLockable(clampXplus1);

        //socket2
        System.out.println("socket2 initialization");
        // The NotAtS variants are used for every socket that is not at STANDBY; only socket2 also
        // gets locked clamps and a not-at-standby slave status.
        hyttc580.simulateSocketNotAtStandby((short) 2);
        hyttc580.simulateSlaveStatusNotAtS((short) 2);
        //clamps clamped on filter
        hyttc580.simulateClampIsLockedNotAtS(clampXminus2);
        hyttc580.simulateClampIsLockedNotAtS(clampXplus2);
        hyttc580.simulateClampFilterIsLockableNotAtS(clampXminus2);
        hyttc580.simulateClampFilterIsLockableNotAtS(clampXplus2);

        System.out.println("hyttc580:" + hyttc580);
        // First refresh of the carousel model, so socket1 and socket2 values are read together
        // here; each later socket block is followed by its own refresh.
        carousel.updateStateWithSensors();

        //socket3
        System.out.println("socket3 initialization");
        // Unlike socket2, sockets 3 to 5 get only the not-at-standby flag and the lockable filter
        // state on both clamps.
        hyttc580.simulateSocketNotAtStandby((short) 3);
        hyttc580.simulateClampFilterIsLockableNotAtS(clampXminus3);
        hyttc580.simulateClampFilterIsLockableNotAtS(clampXplus3);
        System.out.println("hyttc580:" + hyttc580);
        carousel.updateStateWithSensors();

        //socket4
        System.out.println("socket4 initialization");
        hyttc580.simulateSocketNotAtStandby((short) 4);
        hyttc580.simulateClampFilterIsLockableNotAtS(clampXminus4);
        hyttc580.simulateClampFilterIsLockableNotAtS(clampXplus4);
        carousel.updateStateWithSensors();
        //socket5
        System.out.println("socket5 initialization");
        hyttc580.simulateSocketNotAtStandby((short) 5);
        hyttc580.simulateClampFilterIsLockableNotAtS(clampXminus5);
        hyttc580.simulateClampFilterIsLockableNotAtS(clampXplus5);
        System.out.println("hyttc580:" + hyttc580);
        carousel.updateStateWithSensors();

    }

    /**
     * Reverses before(): stops the agent, waits up to 30 seconds for OFF_LINE, then shuts down the
     * scripting environment that before() set up first.
     */
    @AfterClass
    public static void after() throws Exception {
        System.out.println(
                "*******************************************************************");

        System.out.println(
                "********* end of TESTS OF CAROUSEL IN STANDALONE MODE *************");

        System.out.println(
                "*******************************************************************");
        carouselSubsystem.shutdownAgent();
        carouselSubsystem.getAgentService(AgentStateService.class).waitFor(
                state -> state.isInState(PhaseState.OFF_LINE), 30, TimeUnit.SECONDS);
        CCS.shutdownScriptingEnvironment();

    }

    /**
     * Runs before each test and asserts the whole baseline. A failure here means initial
     * conditions could not be restored, not that the behaviour under test went wrong.
     */
    @Before
    public void setUp() throws FcsHardwareException, DriverException {
        System.out.println("################################################");
        System.out.println("###            CarouselTest                  ###");
        System.out.println("###  Go back to initial conditions:          ###");
        System.out.println("###   socket1 at STANDBY                     ###");
        System.out.println("###   carousel holding a filter at STANDBY   ###");
        System.out.println("###   socket at STANDBY CLAMPEDONFILTER      ###");
        System.out.println("################################################");
        // Alerts raised by an earlier test are cleared first, so they cannot affect the state
        // checks that follow.
        carouselSubsystem.getAgentService(AlertService.class).clearAllAlerts();
        // The SSI position is written before initializeSimulation(), which also simulates the same
        // position; the assertion below requires carousel.getPosition() to equal it.
        carouselController.setSsiPosition(socket1StandbyPos);
        initializeSimulation();
        Assert.assertEquals("carousel position is socket1 STANDBY position",
                socket1StandbyPos,
                carousel.getPosition());
        Assert.assertEquals("socket in STANDBY is socket1",                
                "socket1", carousel.getSocketAtStandby().getName());
        // The id is compared as a long, so the expected value is written 1L.
        Assert.assertEquals("socket at standby ID",
                 1L, carousel.getSocketAtStandby().getId());
        Assert.assertTrue("clampXminus1 is LOCKED", clampXminus1.isLocked());
        Assert.assertTrue("clampXplus1 is LOCKED", clampXplus1.isLocked());
        Assert.assertTrue("clampXminus1 is LOCKABLE", clampXminus1.isFilterEngaged());
        Assert.assertTrue("clampXplus1 is LOCKABLE", clampXplus1.isFilterEngaged());
        Assert.assertEquals("clampXminus1 clampState",
                FcsEnumerations.FilterClampState.CLAMPEDONFILTER,
                clampXminus1.getClampState());
        Assert.assertEquals("clampXplus1 clampState",
                FcsEnumerations.FilterClampState.CLAMPEDONFILTER,
                clampXplus1.getClampState());
        // The STANDBY socket's slave status is simulated again. The model is then refreshed in
        // this order: proxy PDO data, then carousel, then socket. This way getSlaveModuleStatus()
        // and getClampsState() reflect the new values when asserted.
        CarouselSocket socketAtStandby = carousel.getSocketAtStandby();
        hyttc580.simulateSlaveStatus((short) 1);
        tcpProxy.updatePDOData();
        carousel.updateStateWithSensors();
        socketAtStandby.updateState();
        Assert.assertEquals("socket at STANDBY slave status",
                FcsEnumerations.SlaveModuleStatus.IS_SOCKET_AT_STANDBY,
                socketAtStandby.getSlaveModuleStatus());
        Assert.assertEquals("socket at STANDBY state",
                FcsEnumerations.FilterClampState.CLAMPEDONFILTER,
                socketAtStandby.getClampsState());
        Assert.assertTrue("carousel is holding a filter at STANDBY", carousel.isHoldingFilterAtStandby());
        Assert.assertTrue("Socket at STANDBY is LOCKED again.", carousel.getSocketAtStandby().isClampedOnFilter());
    }

    @Test
    public void testWriteCurrent() {
        System.out.println("*** test of method writeCurrent of class SimuCarouselClampController ***");

        //on essaie de deverrouiller une fois qu'elle est verrouillee
        int currentToUnlock = 0xFFFFEDCC;
        // Writing this current to the Xminus clamp controller must move clampXminus1, which
        // setUp() left CLAMPEDONFILTER, to UNCLAMPEDONFILTER.
        clampXminusController.writeCurrent(currentToUnlock);
        Assert.assertEquals("clampXminus1 clamp state",
                FcsEnumerations.FilterClampState.UNCLAMPEDONFILTER,
                clampXminus1.getClampState());
    }

    @Test
    public void testClamps() throws FcsHardwareException, DriverException {

        System.out.println("*** test of clamps state ***");
        //initial conditions (setUp)

        for (int i = 1; i <= 5; i++) {
            //check all clampXminus
            String clampXminusName = "clampXminus" + i;
            System.out.println("Checking ClampState for " + clampXminusName);
            // Names are built from the index, so for i = 3 the loop looks up clampXminus3 and
            // clampXplus3. All ten clamps must report a filter engaged and locked.
            CarouselClamp clampXminus = (CarouselClamp) lookup.getComponentByPath(clampXminusName);
            Assert.assertTrue(clampXminusName + " contains a filter.", clampXminus.isFilterEngaged());
            Assert.assertTrue(clampXminusName + " is LOCKED.", clampXminus.isLocked());

            //check all clampXplus
            String clampXplusName = "clampXplus" + i;
            System.out.println("Checking ClampState for " + clampXplusName);
            CarouselClamp clampXplus = (CarouselClamp) lookup.getComponentByPath(clampXplusName);
            Assert.assertTrue(clampXplusName + " contains a filter.", clampXplus.isFilterEngaged());
            Assert.assertTrue(clampXplusName + " is LOCKED.", clampXplus.isLocked());
        }

        System.out.println("*** Test clamps state is in UNDEFINED state");
        //Specials position (put clampXminus in UNLOCKED and not UNIRS=50% state)
        System.out.println("Should throw an RejectedCommandException");
        // Only the Xminus clamp at STANDBY is unlocked while Xplus stays locked; this mixed pair
        // is expected to give the socket the clampsState UNDEFINED.
        hyttc580.simulateClampIsUnlocked(carousel.getSocketAtStandby().getClampXminus());

        carousel.updateStateWithSensors();
        //Vérifie que clampsState est UNDEFINED       
        FcsEnumerations.FilterClampState state = FcsEnumerations.FilterClampState.UNDEFINED;
        Assert.assertEquals("Socket At STANDBY clampsState",
                state,
                carousel.getSocketAtStandby().getClampsState());
        // unlockClamps must refuse a socket that is not CLAMPEDONFILTER. Either exception type
        // counts as a refusal, and a normal return fails the test.
        try {
            carousel.unlockClamps();
            Assert.fail("Clamps at STANDBY are not ClampedOnFilter. unlockClamps should raise an Exception.");
        } catch (RejectedCommandException | FailedCommandException ex) {
            System.out.println("Clamps at STANDBY are not ClampedOnFilter. Raised exception=" + ex);
        }

        System.out.println("*** Test unLockClamps when a filter is clamped at standby");
        System.out.println("Should work");
        //positions par défaut
        hyttc580.simulateClampIsLocked(carousel.getSocketAtStandby().getClampXminus());
        hyttc580.simulateClampIsLocked(carousel.getSocketAtStandby().getClampXplus());
        carousel.updateStateWithSensors();
        Assert.assertTrue("Clamps at STANDBY are LOCKED again.", carousel.getSocketAtStandby().isClampedOnFilter());
        //Joue avec les sensors de la pince du filtre
        plutoGateway.simulateAutochangerIsHoldingFilter();
        plutoGateway.updateValues();
        Assert.assertTrue("filter is also held by autochanger", carousel.isAutochangerHoldingFilter());
        Assert.assertEquals("Clamps state at STANDBY",
                FcsEnumerations.FilterClampState.CLAMPEDONFILTER,
                carousel.getSocketAtStandby().getClampsState());
        // Expected to return without exception. The clamps are left unlocked, and setUp() relocks
        // them before the next test.
        carousel.unlockClamps();
    }

    @Test
    public void testClampSensors() throws DriverException {
        System.out.println("*** testClampSensors ***");
        // The test expects that, from the setUp() baseline, the filter is not reported as held by
        // the autochanger, so this first unlockClamps must be refused.
        try {
            carousel.unlockClamps();
            Assert.fail("Filter is not held by fakeAutochanger. unlockClamps should raise an Exception.");
        } catch (RejectedCommandException | FailedCommandException ex) {
            System.out.println("Filter is not held by fakeAutochanger. Raised exception=" + ex);
        }
        Assert.assertTrue("fakePlutoGateway is booted", plutoGateway.isBooted());
        plutoGateway.simulateAutochangerIsHoldingFilter();
        plutoGateway.updateValues();
        // Refreshes from the main component instead of the carousel, so the gateway change reaches
        // the carousel before the two assertions below.
        main.updateStateWithSensors();
        Assert.assertTrue("carousel is still holding filter at STANDBY", carousel.isHoldingFilterAtStandby());
        Assert.assertTrue("filter is also held by autochanger", carousel.isAutochangerHoldingFilter());
        // With the carousel and the autochanger both holding the filter, unlocking must succeed
        // and leave the STANDBY socket UNCLAMPEDONFILTER.
        carousel.unlockClamps();
        Assert.assertEquals("socket at STANDBY is ",
                FcsEnumerations.FilterClampState.UNCLAMPEDONFILTER,
                carousel.getSocketAtStandby().getClampsState());

        //check clamps state for all the other sockets
        for (int i = 2; i <= 5; i++) {
            // The loop starts at 2 because socket1 is the STANDBY socket. Unlocking must act only
            // on it and leave sockets 2 to 5 CLAMPEDONFILTER.
            String socketName = "socket" + i;
            Assert.assertEquals(socketName + "'s clamp state",
                    FcsEnumerations.FilterClampState.CLAMPEDONFILTER,
                    carousel.getSocketByName(socketName).getClampsState());
        }
        //put back into initial conditions
        System.out.println("Go back to initial conditions");
        //positions par défaut
        hyttc580.simulateClampIsLocked(carousel.getSocketAtStandby().getClampXminus());
        hyttc580.simulateClampIsLocked(carousel.getSocketAtStandby().getClampXplus());
        // The refresh runs after both STANDBY clamps are relocked, so the check below sees the
        // pair together and the test ends in the baseline state.
        carousel.updateStateWithSensors();
        Assert.assertTrue("Clamps at STANDBY are LOCKED again.", carousel.getSocketAtStandby().isClampedOnFilter());
    }

    @Test
    public void testIsHoldingFilter() throws FcsHardwareException, DriverException {

        System.out.println("*** test of isHoldingFilterAtStandby ***");

        //unlock clamps of socket a STANDBY
        hyttc580.simulateClampIsUnlocked(carousel.getSocketAtStandby().getClampXminus());
        hyttc580.simulateClampIsUnlocked(carousel.getSocketAtStandby().getClampXplus());
        
        // Both clamps are unlocked before a single refresh. The carousel must then stop counting
        // the filter as held at STANDBY.
        carousel.updateStateWithSensors();
        Assert.assertFalse("carousel is NOT holding a filter at STANDBY", carousel.isHoldingFilterAtStandby());
        //put back into initial conditions
        System.out.println("Go back to initial conditions");
        //positions par défaut
        hyttc580.simulateClampIsLocked(carousel.getSocketAtStandby().getClampXminus());
        hyttc580.simulateClampIsLocked(carousel.getSocketAtStandby().getClampXplus());
        // Relocking both clamps and refreshing returns the STANDBY socket to CLAMPEDONFILTER,
        // which the assertion confirms.
        carousel.updateStateWithSensors();
        Assert.assertTrue("Clamps at STANDBY are LOCKED again.", carousel.getSocketAtStandby().isClampedOnFilter());

    }

    @Test
    public void testCheckConditionForRotation() throws FcsHardwareException, DriverException {
        System.out.println("*** test of checkConditionsForRotation");
        //initial conditions (setUp)
        try {
            // In the baseline, with clamps locked on a filter at STANDBY, rotation must be
            // allowed; any exception fails the test and its message is included.
            carousel.checkConditionsForRotation();
        } catch (RejectedCommandException | FcsHardwareException ex) {
            Assert.fail("in initial conditions, rotation is allowed. No exception should be raised:" + ex);
        }
        System.out.println("Simulate clamps at STANDBY are UNLOCKED");
        //unlock socket at standby
        hyttc580.simulateClampIsUnlocked(carousel.getSocketAtStandby().getClampXminus());
        hyttc580.simulateClampIsUnlocked(carousel.getSocketAtStandby().getClampXplus());
        carousel.updateStateWithSensors();

        String msg = "Clamps are UNLOCKED but filter is still there.";
        // Unlocked clamps with the filter still present give UNCLAMPEDONFILTER, the state in which
        // checkConditionsForRotation is expected to throw.
        Assert.assertTrue(msg, carousel.getSocketAtStandby().isUnclampedOnFilter());
        try {
            carousel.checkConditionsForRotation();
            Assert.fail(msg + " checkConditionsForRotation should raise an Exception.");
        } catch (RejectedCommandException | FcsHardwareException ex) {
            System.out.println("Carousel can't rotate because " + msg + ex);
        }
        //put back into initial conditions
        System.out.println("Go back to initial conditions. simulate clamps at STANDBY are LOCKED");
        //positions par défaut
        hyttc580.simulateClampIsLocked(carousel.getSocketAtStandby().getClampXminus());
        hyttc580.simulateClampIsLocked(carousel.getSocketAtStandby().getClampXplus());
        // Restores the locked state without asserting it; setUp() checks it again before the next
        // test.
        carousel.updateStateWithSensors();
    }

    @Test
    public void testHoming() {
        System.out.println("test homing of class CarouselModule");
        //initial conditions (setUp)
        carouselController.simulatePosition(socket1StandbyPos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position is socket1 STANDBY position",
                socket1StandbyPos,
                carousel.getPosition());
        // The position already equals socket1's standby value, so homing must leave it unchanged
        // and set the homing-done flag.
        carousel.homing();
        Assert.assertEquals("carousel position should not change with homing",
                socket1StandbyPos,
                carousel.getPosition());
        Assert.assertTrue("homing is done",
                carousel.isHomingDone());
    }

    @Test
    public void testRotateSocketToStandby() throws FcsHardwareException {
        System.out.println("TEST rotateSocketToStandby");
        //check socket1 at standby
        System.out.println("rotateSocketToStandby socket2");
        // Sockets are requested in the order 2, 4, 3, 5, 1 and then 3, 5, 1. After each move the
        // STANDBY socket id, and for some moves the position, must match the requested socket.
        carousel.rotateSocketToStandby("socket2");
        Assert.assertEquals("carousel position should be socket2 standbyPosition",
                carousel.getSocketByName("socket2").getStandbyPosition(),
                carousel.getPosition());

        Assert.assertEquals("socket at STANDBY id",
                2L, carousel.getSocketAtStandby().getId());

        System.out.println("rotateSocketToStandby socket4");
        carousel.rotateSocketToStandby("socket4");
        Assert.assertEquals("socket at STANDBY id",
                4L, carousel.getSocketAtStandby().getId());

        System.out.println("rotateSocketToStandby socket3");
        carousel.rotateSocketToStandby("socket3");
        Assert.assertEquals("socket at STANDBY id",
                3L, carousel.getSocketAtStandby().getId());

        System.out.println("rotateSocketToStandby socket5");
        carousel.rotateSocketToStandby("socket5");
        Assert.assertEquals("socket at STANDBY id",
                5L, carousel.getSocketAtStandby().getId());
        System.out.println("rotateSocketToStandby socket1");
        carousel.rotateSocketToStandby("socket1");
        Assert.assertEquals("carousel position",
                carousel.getSocketByName("socket1").getStandbyPosition(),
                carousel.getPosition());

        // After returning to socket1, the socket id decoded from the hyttc580 simulator's pdo1
        // must be 1. updateStateWithSensors() then checks that the model reads the same id from
        // the sensors.
        System.out.println("pdo1 = " + Long.toBinaryString(hyttc580.getPdo1()));
        Assert.assertEquals("socket id at standby",
                1L,
                hyttc580.getSocketId(hyttc580.getPdo1()));
        carousel.updateStateWithSensors();
        Assert.assertEquals("socket at STANDBY id",
                1L, carousel.getSocketAtStandby().getId());

        // The second pass starts and ends at socket1, so the PDO and model id checks run again
        // after another set of moves.
        System.out.println("rotateSocketToStandby socket3");
        carousel.rotateSocketToStandby("socket3");
        Assert.assertEquals("socket at STANDBY id",
                3L, carousel.getSocketAtStandby().getId());

        System.out.println("rotateSocketToStandby socket5");
        carousel.rotateSocketToStandby("socket5");
        Assert.assertEquals("socket at STANDBY id",
                5L, carousel.getSocketAtStandby().getId());
        System.out.println("rotateSocketToStandby socket1");
        carousel.rotateSocketToStandby("socket1");
        Assert.assertEquals("carousel position",
                carousel.getSocketByName("socket1").getStandbyPosition(),
                carousel.getPosition());

        System.out.println("pdo1 = " + Long.toBinaryString(hyttc580.getPdo1()));
        Assert.assertEquals("socket id at standby",
                1L,
                hyttc580.getSocketId(hyttc580.getPdo1()));
        carousel.updateStateWithSensors();
        Assert.assertEquals("socket at STANDBY id",
                1L, carousel.getSocketAtStandby().getId());
    }

    @Test
    public void testRotateEmptySocketAtStandby() {
        System.out.println("rotateEmptySocketAtStandby");
        try {
            // Every socket holds a filter, so no empty socket can be put at STANDBY: the command
            // is rejected and the carousel does not move.
            carousel.rotateEmptySocketAtStandby();
            Assert.fail("rotateEmptySocketAtStandby should be rejected when no socket is empty");
        } catch (RejectedCommandException ex) {
            // The test only passes through this branch if the command was rejected. socket1 must
            // still be at STANDBY, showing the rejected command did not move the carousel.
            Assert.assertEquals("socket at STANDBY id", 1L, carousel.getSocketAtStandby().getId());
        }
    }

    @Test
    public void testUpdatePosition() {

        System.out.println("test of updatePosition");
        //choose a random position 
        int pos = randomGenerator.nextInt(Math.abs(carousel.getFullTurn()));
        //write it on canbus
        carouselController.setSsiPosition(pos);
        // pos ranges from zero up to, but not including, the absolute full-turn value, so a
        // negative getFullTurn() still gives a valid bound; for example a full turn of -4000 gives
        // pos in 0 to 3999. pos changes every run and appears in both messages. The SSI value must
        // read back from the controller before updatePosition() copies it into the carousel.
        Assert.assertEquals("carouselController position is " + pos, pos, carouselController.readPosition());
        //methode updatePosition
        carousel.updatePosition();
        //vérifie position du carousel
        Assert.assertEquals("carousel position is " + pos, pos, carousel.getPosition());

    }

    @Test
    public void testWriteTargetPosition() throws FcsHardwareException {
        System.out.println("###############################################################");
        System.out.println("test of testWriteTargetPosition of class SimuCarouselController");
        System.out.println("###############################################################");
        int pos;
        int initialPosition;
        int finalPosition;

        //normal rotation
        pos = carousel.getSocketByName("socket2").getStandbyPosition();
        System.out.println("testCarouselController: rotate to position " + pos);

        // The simulated controller must reach the target at once: after writeTargetPosition and
        // updatePosition, the carousel position must equal the target with no wait.
        // initialPosition is only printed.
        initialPosition = carousel.getPosition();
        finalPosition = pos;
        carouselController.writeTargetPosition(pos);
        carousel.updatePosition();
        System.out.println("test with pos=" + pos + " and initialPosition=" + initialPosition);
        Assert.assertEquals("carousel position", finalPosition, carousel.getPosition());

        //pos2
        pos = carousel.getSocketByName("socket4").getStandbyPosition();

        System.out.println("testCarouselController: rotate to position " + pos);
        // The same sequence follows for socket4, socket5 and socket3, each move starting where the
        // previous one ended.
        initialPosition = carousel.getPosition();
        finalPosition = pos;
        carouselController.writeTargetPosition(pos);
        carousel.updatePosition();
        System.out.println("test with pos=" + pos + " and initialPosition=" + initialPosition);
        Assert.assertEquals("carousel position", finalPosition, carousel.getPosition());

        //pos3
        pos = carousel.getSocketByName("socket5").getStandbyPosition();

        System.out.println("testCarouselController: rotate to position " + pos);
        initialPosition = carousel.getPosition();
        finalPosition = pos;
        carouselController.writeTargetPosition(pos);
        carousel.updatePosition();
        System.out.println("test with pos=" + pos + " and initialPosition=" + initialPosition);
        Assert.assertEquals("carousel position", finalPosition, carousel.getPosition());

        //pos4
        pos = carousel.getSocketByName("socket3").getStandbyPosition();

        System.out.println("testCarouselController: rotate to position " + pos);
        initialPosition = carousel.getPosition();
        finalPosition = pos;
        carouselController.writeTargetPosition(pos);
        carousel.updatePosition();
        System.out.println("test with pos=" + pos + " and initialPosition=" + initialPosition);
        Assert.assertEquals("carousel position", finalPosition, carousel.getPosition());

    }

    @Test
    public void testUpdateFakePDOData() {
        System.out.println("updateFakePDOData of class SimuCarouselController");
        // Each value written under a COB-ID must read back unchanged from the matching PDO. Values
        // tried are zero, one, 65535 with all sixteen low bits set, and large negative longs that
        // use the sign bit, so all 64 bits must be kept.
        long value = 0L;
        carouselController.updateFakePDOData(carouselController.getCobid1(), value);
        Assert.assertEquals("pdo1", value, carouselController.getPdo1());
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
        value = 1L;
        carouselController.updateFakePDOData(carouselController.getCobid1(), value);
        Assert.assertEquals("pdo1", value, carouselController.getPdo1());
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
        value = 65535L;
        carouselController.updateFakePDOData(carouselController.getCobid1(), value);
        Assert.assertEquals("pdo1", value, carouselController.getPdo1());
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
        value = -2234066821449711617L;
        carouselController.updateFakePDOData(carouselController.getCobid1(), value);
        Assert.assertEquals("pdo1", value, carouselController.getPdo1());
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
        // This last value is checked on pdo2 only.
        value = -2305671193734396952L;
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
    }

    @Test
    public void testSimulatePosition() throws DriverException {
        System.out.println("simulatePosition of class SimuCarouselController");

        long pos = 0;
        System.out.println("pos = " + pos);
        carouselController.simulatePosition((int) pos);
        // The test calls tcpProxy.updatePDOData() after simulatePosition and before reading the
        // controller's getPosition().
        tcpProxy.updatePDOData();

        Assert.assertEquals("carousel position", pos, carouselController.getPosition());
        //pdo1 = pos on 32 bits + pdo1 on 32 bits
        pos = 1L;
        System.out.println("pos = " + pos);
        // pdo1 must carry the position in its upper 32 bits and keep its lower 32 bits. For pos =
        // 1, pdo = 1 << 32 = 0x100000000, and masking the current pdo1 with 0xFFFFFFFF keeps its
        // low half, so newpdo = 0x100000000 | lowHalf. newpdo is computed before simulatePosition
        // runs, so the low half must be left as it was.
        long pdo = pos << 32;
        long mask = 0x0FFFFFFFFl;
        long newpdo = pdo | (carouselController.getPdo1() & mask);
        carouselController.simulatePosition((int) pos);
        Assert.assertEquals("pdo1", newpdo, carouselController.getPdo1());
        tcpProxy.updatePDOData();

        Assert.assertEquals("carousel position", pos, carouselController.getPosition());

        pos = 3000L;
        System.out.println("pos = " + pos);
        carouselController.simulatePosition((int) pos);
        tcpProxy.updatePDOData();
        Assert.assertEquals("carousel position", pos, carouselController.getPosition());
        // Negative positions check that the sign survives the 32-bit field: -204200 must read back
        // as -204200, not as a large positive number.
        pos = -204200;
        System.out.println("pos = " + pos);
        carouselController.simulatePosition((int) pos);
        tcpProxy.updatePDOData();
        Assert.assertEquals("carousel position", pos, carouselController.getPosition());
        // From here on the carousel model is refreshed, first with updateState() and then with
        // updateStateWithSensors(). In both cases the controller position must reach
        // carousel.getPosition() unchanged.
        carousel.updateState();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());

        pos = -1075906;
        System.out.println("pos = " + pos);
        carouselController.simulatePosition((int) pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());
        pos = -1948470;
        System.out.println("pos = " + pos);
        carouselController.simulatePosition((int) pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());
        pos = -2821074;
        System.out.println("pos = " + pos);
        carouselController.simulatePosition((int) pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());
        pos = -3694258;
        System.out.println("pos = " + pos);
        carouselController.simulatePosition((int) pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());
        // -1 is all ones in 32 bits. It reads back as -1 only if the upper half of pdo1 is taken
        // as a signed int; taken as unsigned it would come back as 4294967295.
        pos = -1L;
        System.out.println("pos = " + pos);
        carouselController.simulatePosition((int) pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());
    }

    public void launchScript() throws Exception {
        System.out.println("************************************************");
        System.out.println("*** Launch Python SCRIPT carouselTest.py ***");
        System.out.println("************************************************");
        JythonScriptExecutorUtils.executeScript("org/galvirio/ccs/subsystems/fcs/scripts/carouselTest.py",
                new String[]{}
        );

    }

}
