/*
 * Boots the "loader" subsystem once in simulation mode for the PROTO instance, waits for it to be
 * configured, and fetches the carrier, clamp, loader, simulated sensor gateway and TCP proxy by
 * component path. Before each test the gateway is reset to a fixed sensor picture (filter on
 * loader, clamp closed, loader on camera, carrier at handoff), then the loader rereads its sensors
 * and the carrier refreshes its position. Each test changes the simulated sensors the same way,
 * setting the gateway then refreshing the loader, before driving carrier moves. Moves that may be
 * refused are wrapped so a RejectedCommandException is only printed.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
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
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuLoaderStandalonePlutoGateway;

/**
 * Test operation of the loader carrier in standalone mode.
 */
public class LoaderCarrierProtoTest extends CcsTestCaseTemplate {

    /**
     * Used only during class setup to resolve components by their configured paths.
     */
    private static ComponentLookup lookup;
    /**
     * Created in before and shut down in after; tests assume it is started and configured.
     */
    private static Subsystem subsystem = null;

    /**
     * Static and shared by every test, so carrier state left by one test carries into the next
     * unless setUp resets it.
     */
    private static LoaderCarrier carrier;
    private static LoaderClamp clamp;
    private static Loader loader;
    
    /**
     * Checked only in setUp, to require that the simulated CANbus is connected before sensors are
     * read.
     */
    private static CanOpenProxy tcpProxy;

    /**
     * Simulated sensor source; each simulate call changes what the loader sees on its next
     * updateStateWithSensors.
     */
    private static SimuLoaderStandalonePlutoGateway gateway;

    @BeforeClass
    public static void before() throws Exception {
        System.out.println("****************************************************************");
        System.out.println("TESTS OF LOADER CARRIER PROTOTYPE MOTION IN STANDALONE MODE");
        System.out.println("****************************************************************");
        // The run mode and instance are set before the subsystem is built from the loader
        // description, so anything read during the build sees these values.
        Properties props = BootstrapResourceUtils.getBootstrapSystemProperties();
        props.setProperty("org.galvirio.ccs.run.mode", "simulation");
        props.setProperty("org.galvirio.ccs.fcs.instance", "PROTO");
        subsystem = BootUtils.getSubsystemFromFile("loader");

        // Components are looked up only after the wait for CONFIGURED, which gives up after 60
        // seconds.
        subsystem.startAgent();
        // Have to wait until Configured state
        subsystem.getAgentService(AgentStateService.class).waitFor(s -> s.isInState(ConfigurationState.CONFIGURED), 60, TimeUnit.SECONDS);

        lookup = subsystem.getComponentLookup();
        // Each cast throws ClassCastException if the path resolves to a component of another type.
        carrier = (LoaderCarrier) lookup.getComponentByPath("carrier");
        clamp = (LoaderClamp) lookup.getComponentByPath("clamp");
        loader = (Loader) lookup.getComponentByPath("loader");
        gateway = (SimuLoaderStandalonePlutoGateway) lookup.getComponentByPath("loaderPlutoGateway");
        tcpProxy = (CanOpenProxy) lookup.getComponentByPath("loaderTcpProxy");

    }

    @AfterClass
    public static void after() throws Exception {
        // The following wait for OFF_LINE lets the agent finish stopping before the test JVM moves
        // on, up to 60 seconds.
        subsystem.shutdownAgent();
        // Have to wait until shutdown state (completely)
        subsystem.getAgentService(AgentStateService.class).waitFor(s -> s.isInState(PhaseState.OFF_LINE), 60, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() {
        Utils.printJoliSetUp("LoaderCarrierProtoTest");
        // These four calls rebuild the starting picture because earlier tests leave the carrier at
        // STORAGE, ENGAGED or position 500 and the clamp clamped.
        gateway.simulateFilterIsOnLoader();
        gateway.simulateLoaderClampIsClosed();
        gateway.simulateLoaderIsConnectedOnCamera();
        gateway.simulateLoaderCarrierIsAtHandoff();
        // This is required to get the carrier state at HANDOFF, STORAGE or ENGAGED states
        Assert.assertTrue("simulated CANbus is connected", tcpProxy.isCanbusConnected());
        // The loader must read the new sensor values before updatePosition, so the carrier
        // position matches the simulated HANDOFF.
        loader.updateStateWithSensors();
        carrier.updatePosition();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing alerts keeps alerts raised during one test from being seen by the next.
        subsystem.getAgentService(AlertService.class).clearAllAlerts();
    }

    /**
     * Test of getControllerName method, of class LoaderCarrier.
     */
    @Test
    public void testGetControllerName() {
        System.out.println("###getControllerName");
        String ctlrName = carrier.getControllerName();
        // Passes for any controller name containing the lowercase text "carrier".
        Assert.assertTrue("Carrier controller name should contains String carrier " + ctlrName, ctlrName.contains("carrier"));
    }

    /**
     * Test of initializeHardware method, of class LoaderCarrier.
     */
    @Test
    public void testInitializeHardware() throws Exception {
        System.out.println("### initializeHardware");
        carrier.initializeHardware();
        // Passes only if initializeHardware leaves the carrier reporting initialized.
        Assert.assertTrue("carrier is initialized", carrier.isInitialized());
    }

    /**
     * Test of goToHandOff, isAtHandoff methods, of class LoaderCarrier.
     */
    @Test
    public void testGoToHandOff() {
        System.out.println("### goToHandOff");
        // setUp already placed the carrier at HANDOFF, so this move must leave it there.
        carrier.goToHandOff();
        Assert.assertTrue("carrier is still at HANDOFF position", carrier.isAtHandoff());
        
        // Moving the carrier by sensors alone: the gateway reports STORAGE, the loader rereads,
        // then updatePosition aligns the position value with the storage position.
        gateway.simulateLoaderCarrierIsAtStorage();
        loader.updateStateWithSensors();
        Assert.assertTrue("carrier is now at STORAGE position", carrier.isAtStorage());
        carrier.updatePosition();
        Assert.assertTrue("carrier position is STORAGE position", carrier.getPosition() == carrier.getStoragePosition());
        
        // A refusal here is caught and printed, so the test does not fail whether or not the move
        // from STORAGE is rejected.
        try {
            carrier.goToHandOff();
        } catch (RejectedCommandException ex) {
            System.out.println("#carrier is at STORAGE can't go directly to position 500:" + ex);
        }
        
        gateway.simulateLoaderCarrierIsAtEngaged();
        loader.updateStateWithSensors();
        Assert.assertTrue("carrier is now at ENGAGED position", carrier.isAtEngaged());
        carrier.updatePosition();
        Assert.assertTrue("carrier position is ENGAGED position", carrier.getPosition() == carrier.getEngagedPosition());
        try {
            // At ENGAGED this move may be refused; as above, only the printed message differs.
            carrier.goToHandOff();
        } catch (RejectedCommandException ex) {
            System.out.println("has to unclamp filter: " + ex);
        }
        
        // The clamp is released before the final move that returns the carrier to HANDOFF.
        clamp.unclamp();
        Assert.assertTrue("clamp is unclamped", clamp.isClosed());
        carrier.goToHandOff(); // To be in a clean state for the next test
        Assert.assertTrue("carrier is again at HANDOFF position", carrier.isAtHandoff());
    }

    /**
     * Test of goToStorage, isAtStorage methods, of class LoaderCarrier.
     */
    @Test
    public void testGoToStorage() {
        System.out.println("### goToStorage");
        try {
            // Starting from HANDOFF, a refused move is printed, not failed.
            carrier.goToStorage();
        } catch (RejectedCommandException ex) {
            System.out.println("carrier is at HANDOFF can't go direcly to STORAGE: " + ex);
        }
        
        gateway.simulateLoaderCarrierIsAtEngaged();
        loader.updateStateWithSensors();
        Assert.assertTrue("carrier is now at ENGAGED position", carrier.isAtEngaged());
        carrier.updatePosition();
        Assert.assertTrue("carrier position is ENGAGED position", carrier.getPosition() == carrier.getEngagedPosition());
        
        try {
            // At ENGAGED with the clamp still closed, a refusal is printed and the test continues.
            carrier.goToStorage();
        } catch (RejectedCommandException ex) {
            System.out.println("carrier is at ENGAGED. Has to be CLAMPED to goToStorage :" + ex);
        }
       
        // Once the sensors report the clamp clamped and the loader has reread them, goToStorage is
        // expected to succeed and must end at STORAGE.
        gateway.simulateLoaderClampIsClamped();
        loader.updateStateWithSensors();
        carrier.goToStorage();
        Assert.assertTrue("carrier is now at STORAGE position", carrier.isAtStorage());
        
    }

    /**
     * Test of goToEngaged, isAtEngaged methods, of class LoaderCarrier.
     */
    @Test
    public void testGoToEngaged() {
        System.out.println("### goToEngaged");
        try {
            // Attempted in the setUp state; a refusal is caught and printed.
            carrier.goToEngaged();
        } catch (RejectedCommandException ex) {
            System.out.println("clamp is CLAMPED can't move to ENGAGED:" + ex);
        }
        // Reasserts the closed clamp and refreshes the loader so the following goToEngaged runs
        // from a known clamp state.
        gateway.simulateLoaderClampIsClosed();
        loader.updateStateWithSensors();
        Assert.assertTrue("clamp is unclamped", clamp.isClosed());
        carrier.goToEngaged();
        Assert.assertTrue("carrier is now at ENGAGED position", carrier.isAtEngaged());      

    }

    /**
     * Test of goToAbsolutePosition method, of class LoaderCarrier.
     */
    @Test
    public void testGoToAbsolutePosition() {
        System.out.println("### goToAbsolutePosition");
        System.out.println("carrier is at HANDOFF can't go directly to position 500");
        // The same target is used for both guarded attempts and for the final assertion.
        int absolutePosition = 500;
        try {
            carrier.goToAbsolutePosition(absolutePosition);
        } catch (RejectedCommandException ex) {
            System.out.println(ex);
        }
        
        // Puts the carrier at STORAGE by sensors and refreshes the position before retrying the
        // same target.
        gateway.simulateLoaderCarrierIsAtStorage();
        loader.updateStateWithSensors();
        carrier.updatePosition();
        
        try {
            carrier.goToAbsolutePosition(absolutePosition);
        } catch (RejectedCommandException ex) {
            System.out.println("carrier is at STORAGE with a filter but not CLAMPED can't move" + ex);
        }
              
        // With the clamp clamped the move must complete, and the check compares getPosition with
        // 500 exactly.
        gateway.simulateLoaderClampIsClamped();
        loader.updateStateWithSensors();
        carrier.goToAbsolutePosition(absolutePosition);
        Assert.assertEquals("carrier position is now " + absolutePosition, absolutePosition, carrier.getPosition());
    }

    /**
     * Test of readPosition method, of class LoaderCarrier.
     */
    @Test
    public void testReadPosition() {
        System.out.println("### readPosition");
        // setUp's updatePosition has just set the position from the sensors, so this checks that a
        // fresh read of the position matches that stored value.
        Assert.assertEquals("readPosition is equals to getPosition", carrier.getPosition(), carrier.readPosition());
    }
  
}
