/*
 * Boots a simulated autochanger subsystem once, in standalone simulation mode, and runs JUnit
 * checks on its trucks, latches, online clamps and motion-safety rules. before() starts the agent,
 * waits for it to be configured and keeps the components it looks up in static fields that every
 * method shares. setUp() restores one baseline before each test: trucks at HANDOFF, autochanger
 * empty, latches unlocked, clamps opened, carousel holding a filter and no alerts. Each scenario
 * sets signals through the simulated sensor gateway, calls an update so components re-read them,
 * asserts the resulting state, then expects a command or check to be rejected or accepted.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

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
import org.galvirio.ccs.bus.states.OperationalState;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.scripting.jython.JythonScriptExecutorUtils;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.Autochanger;
import org.galvirio.ccs.subsystems.fcs.AutochangerMain;
import org.galvirio.ccs.subsystems.fcs.AutochangerOnlineClamp;
import org.galvirio.ccs.subsystems.fcs.AutochangerThreeOnlineClamps;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoLatches;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoTrucks;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.Utils;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * Tests share one running subsystem, so a test that changes the simulated hardware leaves that
 * change behind. Only the state that setUp() resets is known to be in place when a test starts.
 */
public class AutochangerTest extends CcsTestCaseTemplate{

    /**
     * Stays null if before() fails before the subsystem is built, and after() checks for that
     * before shutting down.
     */
    private static Subsystem autochangerSubsystem = null;
    /**
     * Top component of the lookup tree. Its updateStateWithSensors() is used whenever carousel or
     * loader signals change, while autochanger.updateStateWithSensors() is used for truck, latch
     * and clamp signals.
     */
    private static AutochangerMain main;
    private static Autochanger autochanger;
    private static AutochangerTwoTrucks trucks;
    private static AutochangerTwoLatches latches ;
    private static AutochangerThreeOnlineClamps onlineClamps ;
    private static AutochangerOnlineClamp onlineClampXminus ;
    private static AutochangerOnlineClamp onlineClampXplus ;
    private static AutochangerOnlineClamp onlineClampYminus ;
    /**
     * Groups the three online clamps so before() and setUp() can apply the same configuration,
     * check and current settings to each of them in one loop.
     */
    private static AutochangerOnlineClamp[] clampsList ;
    /**
     * Simulated rail controllers for the two trucks. testSimuAutochangerLinearRailController
     * drives the X-minus one directly, and setUp() resets the mode of the X-plus one.
     */
    private static SimuAutochangerLinearRailController acTruckXminusController;
    private static SimuAutochangerLinearRailController acTruckXplusController;
    /**
     * Sets the simulated sensor signals. Components see a new signal only after one of their
     * update methods runs, so every simulate call in this class is followed by an update before
     * any assertion.
     */
    private static SimuAutochangerStandalonePlutoGateway plutoGateway ;
    
    
    /**
     * Runs once before all tests, because booting the agent is the costly step. The static fields
     * it fills stay in use until after() runs.
     */
    @BeforeClass
    public static void before() throws Exception {
        System.out.println("***************************************");
        System.out.println("TESTS OF AUTOCHANGER IN STANDALONE MODE");
        System.out.println("***************************************");
        Properties props = BootstrapResourceUtils.getBootstrapSystemProperties();
        // Sets the run mode on the bootstrap properties object before the subsystem is created
        // from its description file.
        props.setProperty("org.galvirio.ccs.run.mode", "simulation");
        //launch autochanger subsystem in standalone mode
        System.setProperty("org.galvirio.ccs.fcs.instance.autochanger.standalone", Boolean.TRUE.toString());
        autochangerSubsystem= BootUtils.getSubsystemFromFile("Autochanger",  
                                                                                  "serialNB:<alias>,controller:defaultInitial|<alias>",
                                                                                  "autochanger-simu");
        autochangerSubsystem.startAgent();

        // Blocks for up to 60 seconds until the agent reports the CONFIGURED configuration state.
        // Component lookups and hardware calls below rely on that state.
        autochangerSubsystem.getAgentService(AgentStateService.class).waitForStatePredicate(s -> s.isInState(ConfigurationState.CONFIGURED), 60, TimeUnit.SECONDS);

        ComponentLookup lookup = autochangerSubsystem.getComponentLookup();
        main = (AutochangerMain)lookup.getTopComponentNode().getComponent();

        // The cast checks that the component at this path is the simulated subclass. The field
        // keeps the base type, so tests call only Autochanger methods on it.
        autochanger  = (SimuAutochanger) lookup.getComponentByPath("autochanger");
        autochanger.updateStateWithSensors();

        acTruckXminusController = (SimuAutochangerLinearRailController) lookup.getComponentByPath("acTruckXminusController") ;
        acTruckXplusController = (SimuAutochangerLinearRailController) lookup.getComponentByPath("acTruckXplusController") ;
        trucks  = (AutochangerTwoTrucks) lookup.getComponentByPath("autochangerTrucks");
        plutoGateway = (SimuAutochangerStandalonePlutoGateway)lookup.getComponentByPath("acSensorsGateway");
        // Applies the same HANDOFF sequence as setUp(): signal, truck position refresh,
        // autochanger refresh, then assertion. This also confirms the simulated gateway responds
        // before any test runs.
        plutoGateway.simulateAutochangerTrucksAreAtHandoff();
        trucks.updatePositionAndPublish();
        autochanger.updateStateWithSensors();
        Assert.assertTrue("AutochangerTrucks are at HANDOFF",trucks.isAtHandoff());
        
        //lookup of the latches and the online clamps
        latches = (AutochangerTwoLatches) lookup.getComponentByPath("latches");
        onlineClamps = (AutochangerThreeOnlineClamps)lookup.getComponentByPath("onlineClamps");
        onlineClampXminus = (AutochangerOnlineClamp)lookup.getComponentByPath("onlineClampXminus");
        onlineClampXplus = (AutochangerOnlineClamp)lookup.getComponentByPath("onlineClampXplus");
        onlineClampYminus = (AutochangerOnlineClamp)lookup.getComponentByPath("onlineClampYminus");
        clampsList = new AutochangerOnlineClamp[]{onlineClampXminus, onlineClampXplus, onlineClampYminus};
        // allDevicesBooted() on the top component is checked before the clamp controllers are
        // configured, so a hardware boot failure is reported separately from a clamp configuration
        // failure.
        Assert.assertTrue("After initialization phase, simulated hardware should be ready.",
                        main.allDevicesBooted());       
        // Each clamp controller must be configured before myDevicesReady() can be asserted in the
        // loop below.
        onlineClampXminus.configureController();
        onlineClampXplus.configureController();
        onlineClampYminus.configureController();
        for(AutochangerOnlineClamp clamp : clampsList){
            Assert.assertTrue("After initialization phase, simulated clamps should be ready",
                            clamp.myDevicesReady());
        }
    }
    
    /**
     * Runs before every test so each one starts from the same simulated hardware state and alert
     * list, whatever the previous test left behind.
     */
    @Before
    public void setUp(){
        Utils.printJoliSetUp("AutochangerTest");
        System.out.println("***    autochanger empty at HANDOFF");
        System.out.println("***    latches UNLOCKED");
        System.out.println("***    ONLINE clamps OPENED");
        System.out.println("***    carousel is holding filter at STANDBY");
        System.out.println("*******************************************************");


        // Resets the current settings of all three clamps on every run, so a value changed by one
        // test does not carry into the next. Opening uses a negative current (-300) and clamping
        // uses 4992, with a step of 532.
        for(AutochangerOnlineClamp clamp : clampsList){
            clamp.setIncrementCurrentToClose(300);
            clamp.setIncrementCurrentToOpen(300);
            clamp.setIncrementCurrentToClamp(532);
            clamp.setInitialCurrentToClose(300);
            clamp.setFinalCurrentToClose(1800);
            clamp.setCurrentToOpen(-300);            
            clamp.setCurrentToClamp(4992);
        }
        
        System.out.println("simulateAutochangerTrucksIsAtHandoff");
        // Trucks go back to HANDOFF first. Later steps assert positions and holding states that
        // are read together with the truck position.
        plutoGateway.simulateAutochangerTrucksAreAtHandoff();
        trucks.updatePositionAndPublish();
        autochanger.updateStateWithSensors();
        Assert.assertTrue("AutochangerTrucks are at HANDOFF",trucks.isAtHandoff());

        // Simulate no filter in autochanger (initially)
        System.out.println("simulateAutochangerIsEmpty");
        plutoGateway.simulateAutochangerIsEmpty();
        autochanger.updateStateWithSensors();
        Assert.assertTrue("Autochanger should be empty",autochanger.isEmpty());
        
        System.out.println("simulateAutochangerLatchesAreUnlocked");
        // No update follows the latch signal directly. The single autochanger update after the
        // clamp signal picks up both signals before the two assertions.
        plutoGateway.simulateAutochangerLatchesAreUnlocked();

        System.out.println("simulateAutochangerOnlineClampsAreOpened");
        plutoGateway.simulateAutochangerOnlineClampsAreOpened();
        autochanger.updateStateWithSensors();
        Assert.assertTrue("Latches are UNLOCKED", latches.isOpened());
        Assert.assertTrue("ONLINE clamps are OPENED",onlineClamps.isOpened());

        System.out.println("simulateCarouselIsHoldingFilter");
        plutoGateway.simulateCarouselIsHoldingFilter();
        // The carousel-holding state is refreshed through the top component rather than the
        // autochanger, which is the pattern this class follows for carousel and loader signals.
        main.updateStateWithSensors();
        Assert.assertTrue("Carousel is holding filter",autochanger.isCarouselHoldingFilterAtStandby());
        
        // force clear alerts if present
        autochangerSubsystem.getAgentService(AlertService.class).clearAllAlerts();
        
        // The X-plus truck controller is put back into MASTER_ENCODER mode on every setup.
        acTruckXplusController.changeMode(EPOSEnumerations.EposMode.MASTER_ENCODER);
    }
    
    /**
     * Checks that the simulated rail controller applies a target position at once. readPosition()
     * is asserted straight after writeTargetPosition() with no wait, and the trucks report the
     * same value after one refresh.
     */
    @Test
    public void testSimuAutochangerLinearRailController(){
        System.out.println("****tests of SimuAutochangerLinearRailController");
        int handoffPosition = trucks.getHandoffPosition();
        // setUp() left the trucks at HANDOFF, so the controller must already read the handoff
        // position.
        Assert.assertEquals("acTruckXminusController position", handoffPosition, acTruckXminusController.readPosition());
        int pos = 5000;
        System.out.println("acTruckXminusController: move trucks to position " + pos);
        acTruckXminusController.writeTargetPosition(pos);
        Assert.assertEquals("acTruckXminusController", pos, acTruckXminusController.readPosition());
        // The trucks read their position only when refreshed. Without this call getPosition()
        // would still return the handoff value instead of 5000.
        trucks.updatePositionAndPublish();
        Assert.assertEquals("trucks position", pos, trucks.getPosition());
    }
    
    /**
     * Exercises the truck motion commands in order HANDOFF, ONLINE, HANDOFF, STANDBY. A repeated
     * command to the position the trucks already hold must not throw, and out-of-range absolute
     * targets must throw IllegalArgumentException.
     */
    public void testOfAutochangerTrucksMotion() {
        System.out.println("************************************************");
        System.out.println("****tests of Autochanger Trucks motion");

        System.out.println("****tests of goToHandOff and isAtHandoff");
        System.out.println("trucks.goToHandOff again - should be rejected");
        try {
            // The trucks start at HANDOFF from setUp(), so this is a repeated move. The expected
            // behavior is to log and return, not to reject.
            trucks.goToHandOff();
        }
        catch (RejectedCommandException ex) {
            System.out.println("RejectedCommandException=" + ex);
           Assert.fail("trucks already at HANDOFF - should NOT raise a RejectedCommandException - should log and do nothing."); 
        }

        System.out.println("****tests of goToOnline and isAtOnlinePosition");
        trucks.goToOnline();
        Assert.assertTrue("AutochangerTrucks are at ONLINE", trucks.isAtOnline());

        try {
            trucks.goToOnline();
        } catch (RejectedCommandException ex) {
            System.out.println("RejectedCommandException=" + ex);
            Assert.fail("trucks already at ONLINE - should NOT raise a RejectedCommandException - should log and do nothing.");
        }
        
        trucks.goToHandOff();
        Assert.assertTrue("AutochangerTrucks are at HANDOFF", trucks.isAtHandoff());
        
        System.out.println("****tests of goToStandby and isAtStandbyPosition");
        // Ends at STANDBY, so the trucks are not left at HANDOFF for whatever runs next.
        trucks.goToStandby();
        Assert.assertTrue("AutochangerTrucks are at STANDBY", trucks.isAtStandby());

        try {
            trucks.goToStandby();
        } catch (RejectedCommandException ex) {
            System.out.println("RejectedCommandException=" + ex);
            Assert.fail("trucks already at STANDBY - should NOT raise a RejectedCommandException - should log and do nothing.");
        }
        
        System.out.println("****tests of moveToAbsoluteTargetPosition with arg=-1");
        try {
            // Expected to be below the lowest allowed position, so the call must throw before any
            // motion starts. The Assert.fail only runs if no exception is thrown.
            int pos = -1;
            trucks.moveToAbsoluteTargetPosition(pos);
            Assert.fail(pos + " is < minActualPositionValue - should raise an IllegalArgumentException");
        }
        catch(IllegalArgumentException ex){
            System.out.println("IllegalArgumentException=" + ex);
        }
        
        System.out.println("****tests of moveToAbsoluteTargetPosition with arg=2000000");
        try {
            // The opposite bound: 2000000 is expected to be above the highest allowed position.
            int pos = 2000000;
            trucks.moveToAbsoluteTargetPosition(pos);
            Assert.fail(pos + " > maxActualPositionValue - should raise an IllegalArgumentException");
        }
        catch(IllegalArgumentException ex){
            System.out.println("IllegalArgumentException=" + ex);
        }
    }

    /**
     * Walks checkFilterSafetyBeforeMotion() through rejected and allowed combinations of truck
     * position, latch state, online clamp state and carousel or loader holding. Each case builds
     * on the signals left by the previous one, so the cases must stay in this order.
     */
    @Test
    public void testCheckFilterSafetyBeforeMotion(){
        String msg;
        System.out.println("****tests of checkFilterSecurityBeforeMotion");
        
        System.out.println("** tests with a filter in autochanger trucks and latches LOCKED");
        // A filter is now in the trucks at HANDOFF while the latches stay unlocked. The
        // autochanger is therefore loaded but not holding the filter, which is the first case that
        // must be rejected.
        plutoGateway.simulateFilterIsOnAutochanger();
        autochanger.updateStateWithSensors();
        Assert.assertFalse("autochanger should not be empty",autochanger.isEmpty());
        plutoGateway.simulateAutochangerLatchesAreUnlocked();
        autochanger.updateStateWithSensors();
        Assert.assertFalse("autochanger should NOT be holding filter", autochanger.isHoldingFilter());
        
        //**********************************************************
        // !! VERY CRITICAL
        //**********************************************************
        msg = "A filter is in trucks but NOT held by autochanger. Should raise a RejectedCommandException";
        checkFilterSafetyBeforeMotionShouldFail(msg);

        //***************************************************************
        // check checkFilterSafetyBeforeMotion
        // cf. Autochanger safety
        // ***************************************************************** 
        
        // (1) autochanger trucks are ONLINE, latches and onlineClamps are LOCKED
        msg = "Trucks are ONLINE, latches are LOCKED and onlineClamps too. Should raise a RejectedCommandException";
        // Trucks ONLINE with latches and clamps both locked must be rejected. The truck refresh
        // comes before the autochanger refresh so the ONLINE assertion sees the new position.
        plutoGateway.simulateAutochangerTrucksAreOnline();
        trucks.updatePositionAndPublish();
        plutoGateway.simulateAutochangerLatchesAreLocked();
        plutoGateway.simulateAutochangerOnlineClampsAreLocked();
        autochanger.updateStateWithSensors();
        Assert.assertTrue("Autochanger trucks are ONLINE", autochanger.getAutochangerTrucks().isAtOnline());
        Assert.assertTrue("Autochanger latches are LOCKED", autochanger.isHoldingFilter());
        Assert.assertTrue("Autochanger ONLINE clamps are LOCKED",autochanger.getOnlineClamps().isLocked());
        checkFilterSafetyBeforeMotionShouldFail(msg);
        
        // (2) autochanger trucks are at STANDBY, latches are LOCKED and carousel is holding the filter
        msg = "Trucks are at STANDBY, latches are LOCKED and carousel is holding filter too. Should raise a RejectedCommandException";
        // The latches are not re-signalled here, so they stay LOCKED from case (1). With the
        // carousel also holding the filter at STANDBY, the filter is held from both sides and
        // motion must be rejected.
        plutoGateway.simulateAutochangerTrucksAreAtStandby();
        trucks.updatePositionAndPublish();
        plutoGateway.simulateCarouselIsHoldingFilter();
        main.updateStateWithSensors();
        Assert.assertTrue("Autochanger trucks are at STANDBY", autochanger.isAtStandby());
        Assert.assertTrue("Autochanger latches are LOCKED", autochanger.isHoldingFilter());
        Assert.assertTrue("Carousel is holding filter",autochanger.isCarouselHoldingFilterAtStandby());
        checkFilterSafetyBeforeMotionShouldFail(msg);

        // (3) autochanger trucks are at HANDOFF, latches are LOCKED and loader is holding the filter
        msg = "Trucks are at HANDOFF, latches are LOCKED and loader is holding filter too. Should raise a RejectedCommandException";
        // The latches are still LOCKED from case (1). Together with the loader holding the filter
        // at HANDOFF, this case must be rejected as well.
        plutoGateway.simulateAutochangerTrucksAreAtHandoff();
        trucks.updatePositionAndPublish();
        plutoGateway.simulateLoaderIsHoldingFilter();
        main.updateStateWithSensors();
        Assert.assertTrue("Autochanger trucks are at HANDOFF", autochanger.isAtHandoff());
        Assert.assertTrue("Autochanger latches are LOCKED", autochanger.isHoldingFilter());
        Assert.assertTrue("Loader is holding filter",autochanger.isLoaderHoldingFilterAtHandoff());
        checkFilterSafetyBeforeMotionShouldFail(msg);
        
        //**************************************************
        // Autochanger is safe or it is safeToMoveToHandoff
        //**************************************************
        
        // allowed to move at HANDOFF because latches are UNLOCKED and Loader is holding filter at HANDOFF
        msg = "Trucks are at HANDOFF, latches are UNLOCKED and loader is holding filter too. Should not raise a RejectedCommandException ";
        // Unlocking the latches while the loader still holds the filter at HANDOFF turns case (3)
        // into an allowed one. Only the latch signal changes.
        plutoGateway.simulateAutochangerLatchesAreUnlocked();
        main.updateStateWithSensors();
        Assert.assertTrue("Autochanger trucks are at HANDOFF", autochanger.isAtHandoff());
        Assert.assertFalse("Autochanger latches are UNLOCKED", autochanger.isHoldingFilter());
        Assert.assertTrue("Loader is holding filter",autochanger.isLoaderHoldingFilterAtHandoff());
        checkFilterSafetyBeforeMotionShouldNotFail(msg);

        // allowed to move at STANDBY because latches are UNLOCKED and Carousel is holding Filter at STANDBY
        msg = "Trucks are at STANDBY, latches are UNLOCKED and carousel is holding filter too. Should not raise a RejectedCommandException ";
        // The latches remain unlocked from the previous case. Moving the trucks to STANDBY with
        // the carousel holding the filter must be allowed.
        plutoGateway.simulateAutochangerTrucksAreAtStandby();
        trucks.updatePositionAndPublish();
        plutoGateway.simulateCarouselIsHoldingFilter();
        main.updateStateWithSensors();
        Assert.assertTrue("Autochanger trucks are at STANDBY", autochanger.isAtStandby());
        Assert.assertFalse("Autochanger latches are UNLOCKED", autochanger.isHoldingFilter());
        Assert.assertTrue("Carousel is holding filter",autochanger.isCarouselHoldingFilterAtStandby());
        checkFilterSafetyBeforeMotionShouldNotFail(msg);

        // allowed to move at ONLINE because onlineClamps are  LOCKED and latches are UNLOCKED
        // THIS IS CRITICAL !! 
        msg = "Trucks are at ONLINE, latches are UNLOCKED and onlineClamps are LOCKED. Should not raise a RejectedCommandException ";
        // The trucks are moved ONLINE and the clamps locked, with the latches still unlocked. The
        // carousel signal is then dropped, and a second refresh records that change before the
        // assertions. In this state the online clamps alone hold the filter and motion must be
        // allowed.
        plutoGateway.simulateAutochangerTrucksAreOnline();
        trucks.updatePositionAndPublish();
        plutoGateway.simulateAutochangerOnlineClampsAreLocked();
        main.updateStateWithSensors();
        plutoGateway.simulateCarouselIsNotHoldingFilter();
        main.updateStateWithSensors();
        Assert.assertTrue("Autochanger trucks are ONLINE", autochanger.getAutochangerTrucks().isAtOnline());
        Assert.assertTrue("Autochanger ONLINE clamps are LOCKED",autochanger.getOnlineClamps().isLocked());
        Assert.assertFalse("Autochanger latches are UNLOCKED", autochanger.isHoldingFilter());
        checkFilterSafetyBeforeMotionShouldNotFail(msg);
    }
    
    /**
     * Passes only if the check throws RejectedCommandException. If it returns normally,
     * Assert.fail raises an AssertionError, which this catch does not intercept.
     */
    private void checkFilterSafetyBeforeMotionShouldFail(String message){
        System.out.println(message);
        try {
            autochanger.checkFilterSafetyBeforeMotion();
            Assert.fail(message);
        }
        catch (RejectedCommandException ex) {
            System.out.println(ex);
        } 
    }
    
    /**
     * Fails the test if the check rejects the motion. The rejection message is appended to the
     * failure message to show which rule fired.
     */
    private void checkFilterSafetyBeforeMotionShouldNotFail(String message){
        System.out.println(message);
        try {
            autochanger.checkFilterSafetyBeforeMotion();
        }
        catch (RejectedCommandException ex) {
            Assert.fail(message + ex);
        } 
    }

    /**
     * Checks when closing the latches is allowed. Rejections are only expected while the agent is
     * in OperationalState.NORMAL, and in any other operational state those steps are skipped.
     */
    public void testCheckConditionsForClosingLatches(){
        
        
        System.out.println("**** test of checkConditionsForClosingLatches ***");

        //**********************************************************************************
        // Trucks at HANDOFF
        //**********************************************************************************

        // not allowed to close latches because trucks are empty
        Assert.assertTrue("autochanger is empty",autochanger.isEmpty());
        Assert.assertTrue("autochanger is UNLOCKED", latches.isOpened());
        if(((AgentStateService)autochangerSubsystem.getAgentService(AgentStateService.class)).isInState(OperationalState.NORMAL)){
            checkConditionsForClosingLatchesShouldFail("Trucks empty - not allowed to close latches");
        }
        Assert.assertTrue("autochanger is UNLOCKED", latches.isOpened());
        // checkConditionsForClosingLatchesShouldFail leaves any alerts in place, so they are
        // cleared here before the latches are closed.
        autochangerSubsystem.getAgentService(AlertService.class).clearAllAlerts();
        plutoGateway.simulateFilterIsOnAutochanger();
        autochanger.updateStateWithSensors();
        
        // Autochanger is loaded and carousel is not holding filter
        plutoGateway.simulateAutochangerTrucksAreAtStandby();
        plutoGateway.simulateCarouselIsNotHoldingFilter();
        main.updateStateWithSensors();        
        Assert.assertFalse("autochanger is NOT empty",autochanger.isEmpty());
        closeLatchesShouldNotFail("A filter is in Trucks at HANDOFF - can close latches.");
        Assert.assertTrue("autochanger latches are LOCKED",latches.isClosed());
        Assert.assertFalse("carousel is NOT holding filter at STANDBY", autochanger.isCarouselHoldingFilterAtStandby());
        
        //**********************************************************************************
        // Trucks not at HANDOFF neither at STANDBY
        //**********************************************************************************
        trucks.moveToAbsoluteTargetPosition(5000);
        if(((AgentStateService)autochangerSubsystem.getAgentService(AgentStateService.class)).isInState(OperationalState.NORMAL)){
            checkConditionsForClosingLatchesShouldFail("A filter is in Trucks but is not at STANDBY neither at HANDOFF  - not allowed to close latches");
        }
        Assert.assertTrue("autochanger latches are still LOCKED",latches.isClosed()); // have not changed
    }
    
    /**
     * Unlike the opening-check helper, this one does not clear alerts afterwards. Callers clear
     * them themselves when needed.
     */
    private void checkConditionsForClosingLatchesShouldFail(String message){
        System.out.println(message);
        try {
            autochanger.checkConditionsForClosingLatches();
            Assert.fail(message);
        }
        catch (RejectedCommandException ex) {
            System.out.println(ex);
        } 
    }
    
    /**
     * Closing is expected to be rejected on empty trucks in NORMAL state, then accepted once a
     * filter is in the trucks at STANDBY.
     */
    public void testCloseLatches(){
        System.out.println("**** test closeLatches ***");

        //*******************
        // Trucks at HANDOFF
        //******************* 
        if(((AgentStateService)autochangerSubsystem.getAgentService(AgentStateService.class)).isInState(OperationalState.NORMAL)){
            closeLatchesShouldFail("trucks empty");
        }
        Assert.assertTrue("autochanger is UNLOCKED", latches.isOpened());
        plutoGateway.simulateFilterIsOnAutochanger();
        autochanger.updateStateWithSensors();

        plutoGateway.simulateAutochangerTrucksAreAtStandby();
        trucks.updatePositionAndPublish();
        // Only updatePositionAndPublish() ran after the STANDBY signal. The emptiness assertion
        // relies on the autochanger refresh done just after the filter signal.
        Assert.assertFalse("autochanger is NOT empty",autochanger.isEmpty());
        Assert.assertTrue("autochanger is UNLOCKED", latches.isOpened());
        closeLatchesShouldNotFail("trucks loaded at STANDBY");
        Assert.assertTrue("autochanger is LOCKED", latches.isClosed());
    }
    
    /**
     * The finally block clears alerts whether close() was rejected, failed the test through
     * Assert.fail, or threw something else. A rejection's alert therefore never reaches the next
     * step.
     */
    private void closeLatchesShouldFail(String message) {
        System.out.println(message);
        try {
            latches.close();
            Assert.fail(message);
        } catch (RejectedCommandException ex) {
            System.out.println(ex);
        } finally {
            autochangerSubsystem.getAgentService(AlertService.class).clearAllAlerts();
        }
    }
    
    /**
     * A rejection is only printed, not failed. The test outcome rests on the final isClosed()
     * assertion, which checks the latch state whatever close() did.
     */
    private void closeLatchesShouldNotFail(String message){
        System.out.println(message);
        try {
            latches.close();
        }
        catch (RejectedCommandException ex) {
            System.out.println(message + ex);
        } 
        Assert.assertTrue("Latches are LOCKED", latches.isClosed());
    }
    
    /**
     * Checks when opening the latches is allowed. It covers empty trucks, trucks at STANDBY with
     * the carousel holding the filter, trucks between stops and trucks at HANDOFF with the loader
     * holding the filter, in that order.
     */
    public void testCheckConditionsForOpeningLatches(){
        System.out.println("**** test of checkConditionsForOpeningLatches ***");
        
        //** Trucks empty
        
        String msg;
        // not allowed to open latches because trucks are empty
        msg = "Trucks empty - not allowed to open latches";
        System.out.println(msg);
        Assert.assertTrue("autochanger is empty",autochanger.isEmpty());
        Assert.assertTrue("autochanger latches are UNLOCKED", latches.isOpened());
        if (autochangerSubsystem.getAgentService(AgentStateService.class).isInState(OperationalState.NORMAL)) {
            checkConditionsForOpeningLatchesShouldFail(msg);
        }
        Assert.assertTrue("autochanger latches are still UNLOCKED",latches.isOpened()); // have not changed
        
        plutoGateway.simulateFilterIsOnAutochanger();
        autochanger.updateStateWithSensors();
        Assert.assertFalse("autochanger trucks are loaded with a filter",autochanger.isEmpty());
        Assert.assertTrue("autochanger latches are UNLOCKED", latches.isOpened());
        
        //**************************************************
        // loading at STANDBY and carousel is holding filter
        //**************************************************
        plutoGateway.simulateCarouselIsHoldingFilter();
        main.updateStateWithSensors();
        Assert.assertTrue("carousel is holding filter at STANDBY", autochanger.isCarouselHoldingFilterAtStandby());
        // allowed to open latches because trucks are at STANDBY and carousel is holding filter
        checkConditionsForOpeningLatchesShouldNotFail("A filter is in Trucks at STANDBY and held by carousel - can open latches.");
        
        // The latches are closed so that the move to 5000 below is checked with latches LOCKED.
        closeLatchesShouldNotFail("A filter is in Trucks at STANDBY and held by carousel - can close latches.");
        Assert.assertTrue("autochanger latches are LOCKED",latches.isClosed());

        // The carousel is released before the trucks move away from STANDBY.
        plutoGateway.simulateCarouselIsNotHoldingFilter();
        main.updateStateWithSensors();

        // trucks are not at HANDOFF neither at STANDBY
        trucks.moveToAbsoluteTargetPosition(5000);
        if(((AgentStateService)autochangerSubsystem.getAgentService(AgentStateService.class)).isInState(OperationalState.NORMAL)){
            checkConditionsForOpeningLatchesShouldFail("Trucks are not at STANDBY neither at HANDOFF  - not allowed to open latches");
        }
        
        // Brings the trucks back to HANDOFF, where the loader scenario below applies.
        trucks.goToHandOff();

        //************************************************
        // loading at HANDOFF and the loader holds filter
        //************************************************
        plutoGateway.simulateLoaderIsHoldingFilter();
        main.updateStateWithSensors();
        Assert.assertTrue("Loader is holding filter at HANDOFF", autochanger.isLoaderHoldingFilterAtHandoff());
        checkConditionsForOpeningLatchesShouldNotFail("Trucks at HANDOFF and loader holds filter. latches can be opened.");
    }
    
    /**
     * Clears alerts in finally for the same reason as closeLatchesShouldFail, so one rejection
     * does not influence later checks in the same test.
     */
    private void checkConditionsForOpeningLatchesShouldFail(String message){
        System.out.println(message);
        try {
            autochanger.checkConditionsForOpeningLatches();
            Assert.fail(message);
        }
        catch (RejectedCommandException ex) {
            System.out.println(ex);
        } 
        finally {
            autochangerSubsystem.getAgentService(AlertService.class).clearAllAlerts();
        }
    }
    
    /**
     * Fails the test with the rejection message appended if opening is refused.
     */
    private void checkConditionsForOpeningLatchesShouldNotFail(String message){
        System.out.println(message);
        try {
            autochanger.checkConditionsForOpeningLatches();
        }
        catch (RejectedCommandException ex) {
            Assert.fail(message + ex);
        } 
    }
    
    /**
     * Opening latches that are already UNLOCKED must be rejected. Opening must then be accepted
     * once the carousel holds the filter at STANDBY.
     */
    public void testOpenLatches(){
        System.out.println("**** test openLatches ***");
        openLatchesShouldFail("latches already UNLOCKED");
        Assert.assertTrue("autochanger latches are UNLOCKED", latches.isOpened());

        plutoGateway.simulateCarouselIsHoldingFilter();
        main.updateStateWithSensors();
        Assert.assertTrue("carousel is holding filter at STANDBY", autochanger.isCarouselHoldingFilterAtStandby());
        openLatchesShouldNotFail("filter is held by carousel at STANDBY - latches can be opened.");
        Assert.assertTrue("autochanger latches are UNLOCKED", latches.isOpened());
    }
    
    /**
     * Same shape as closeLatchesShouldFail: a normal return fails the test, and alerts are always
     * cleared in finally.
     */
    private void openLatchesShouldFail(String message) {
        System.out.println(message);
        try {
            latches.open();
            Assert.fail(message);
        } catch (RejectedCommandException ex) {
            System.out.println(ex);
        } finally {
            autochangerSubsystem.getAgentService(AlertService.class).clearAllAlerts();
        }
    }
    
    /**
     * Like closeLatchesShouldNotFail, a rejection is only printed. The result rests on the
     * isOpened() assertion.
     */
    private void openLatchesShouldNotFail(String message) {
        System.out.println(message);
        try {
            latches.open();
        } catch (RejectedCommandException ex) {
            System.out.println(message + ex);
        }
        Assert.assertTrue("Latches are UNLOCKED", latches.isOpened());
    }
    
    /**
     * Runs once after all tests. It removes the standalone property set in before(), then shuts
     * the agent down if it was created.
     */
    @AfterClass
    public static void after() throws Exception {
        System.getProperties().remove("org.galvirio.ccs.fcs.instance.autochanger.standalone");
        System.out.println("****************************************************");
        System.out.println("*** shutdown of autochanger-standalone subsystem ***");
        System.out.println("****************************************************");
        if (autochangerSubsystem !=null) {
            autochangerSubsystem.shutdownAgent();
            // Waits up to 30 seconds for the agent to reach PhaseState.OFF_LINE, so the next test
            // class does not start while this agent is still shutting down.
            autochangerSubsystem.getAgentService(AgentStateService.class).waitForStatePredicate(s -> s.isInState(PhaseState.OFF_LINE), 30, TimeUnit.SECONDS);       
        }
    }
    
    /**
     * Runs a Python script found at a classpath-style path with an empty argument array, and
     * prints banners before and after it.
     */
    public void launchScript() throws Exception{
        System.out.println("************************************************");
        System.out.println("*** Launch Python SCRIPT autochangerTest.py ***");
        System.out.println("************************************************");
        JythonScriptExecutorUtils.executeScript("org/galvirio/ccs/subsystems/fcs/scripts/autochangerTest.py", new String[0]);
        System.out.println("************************************************");
        System.out.println("*** End of Python SCRIPT autochangerTest.py ***");
        System.out.println("************************************************");
   } 
}
