/*
 * Boots the Carousel subsystem once in simulation and standalone mode, then tests the simulated
 * carousel controller through the component instances looked up from the running agent. All tests
 * share the static carousel, controller and five socket references, and nothing is reset between
 * tests. For that reason most tests first drive the controller into the state they then assert,
 * instead of relying on another test having run. Checks write through the controller and read back
 * through the controller or the carousel. Several checks call carousel.updateStateWithSensors
 * first, so the carousel re-derives its values from the controller before the assertion. Shutdown
 * waits for OFF_LINE and then clears the standalone property.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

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
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystems.fcs.CarouselSocket;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.common.EPOSController;

/**
 * Test methods use no instance state, only the static fields that before() fills once for the
 * whole class.
 */
public class SimuCarouselControllerTest extends CcsTestCaseTemplate  {

    private static AgentStateService agentStateService;
    private static Subsystem carouselSubsystem;
    private static SimuCarousel carousel;
    /**
     * Tests rely on carousel and socket state following the writes made through this controller.
     */
    private static SimuCarouselController carouselController;
    /**
     * Five sockets, each with its own standby position; testWriteTargetPosition moves the carousel
     * to every one of them.
     */
    private static CarouselSocket socket1;
    private static CarouselSocket socket2;
    private static CarouselSocket socket3;
    private static CarouselSocket socket4;
    private static CarouselSocket socket5;


    public SimuCarouselControllerTest() {
    }

    @BeforeClass
    public static void before() throws Exception {
        System.out.println("***************************************");
        System.out.println("TESTS OF SimuCarouselController        ");
        System.out.println("***************************************");
        //this is needed to choose simulation classes
        Properties props = BootstrapResourceUtils.getBootstrapSystemProperties();
        props.setProperty("org.galvirio.ccs.run.mode", "simulation");
        //this is needed to access the actual state of components
        //and execute the test on standalone components
        System.setProperty("org.galvirio.ccs.fcs.instance.carousel.standalone", "true");
        // The subsystem is built only after both property settings above, so the build sees them.
        carouselSubsystem = BootUtils.getSubsystemFromFile("Carousel", "serialNB:<alias>,carousel:defaultInitial|<alias>,nodeID:defaultInitial|<alias>", "carousel-simu");
        carouselSubsystem.startAgent();
        // Blocks for up to 60 seconds until the agent reports CONFIGURED, so the component lookups
        // below run against a configured subsystem.
        carouselSubsystem.getAgentService(AgentStateService.class).waitForStatePredicate((t) -> t.isInState(ConfigurationState.CONFIGURED), 60, TimeUnit.SECONDS);

        // Components are fetched by their path names in the subsystem description. The casts to
        // simulation types hold only because the run mode was set to simulation.
        ComponentLookup lookup = carouselSubsystem.getComponentLookup();
        carousel = (SimuCarousel) lookup.getComponentByPath("carousel");
        carouselController = (SimuCarouselController) lookup.getComponentByPath("carouselController");
        socket1 = (CarouselSocket) lookup.getComponentByPath("socket1");
        socket2 = (CarouselSocket) lookup.getComponentByPath("socket2");
        socket3 = (CarouselSocket) lookup.getComponentByPath("socket3");
        socket4 = (CarouselSocket) lookup.getComponentByPath("socket4");
        socket5 = (CarouselSocket) lookup.getComponentByPath("socket5");

        agentStateService = carouselSubsystem.getAgentService(AgentStateService.class);
        
    }

    @AfterClass
    public static void after() throws Exception {
        System.out.println("****************************************************");
        System.out.println("*** shutdown of carousel subsystem               ***");
        System.out.println("****************************************************");
        // Guards against before() having failed before the subsystem was assigned, which would
        // leave the field null.
        if (carouselSubsystem != null) {
            carouselSubsystem.shutdownAgent();
            // Waits up to 30 seconds for OFF_LINE, so the agent has stopped before the standalone
            // property is removed.
            carouselSubsystem.getAgentService(AgentStateService.class).waitForStatePredicate((t) -> t.isInState(PhaseState.OFF_LINE), 30, TimeUnit.SECONDS);
        }
        // Removes the standalone flag so that later test classes in the same JVM do not inherit
        // it.
        System.getProperties().remove("org.galvirio.ccs.fcs.instance.carousel.standalone");
    }

    /**
     * There is no per-test reset: controller mode, state, position and PDO values carry over from
     * whichever test ran before.
     */
    @Before
    public void setUp() throws DriverException {

    }

    @After
    public void tearDown() {
    }

    /**
     * Test of initializeAndCheckHardware method, of class SimuCarouselController.
     */
    @Test
    public void testInitializeAndCheckHardware() {
        System.out.println("initializeAndCheckHardware");
        carouselController.initializeAndCheckHardware();
        Assert.assertTrue("controller is initialized", carouselController.isInitialized());
    }

    
    /**
     * Test of getMode method, of class SimuCarouselController.
     */
    @Test
    public void testGetMode() {
        System.out.println("getMode");
        // getMode must return the mode just set by changeMode. testReadMode checks the same thing
        // through readMode instead.
        carouselController.changeMode(EPOSEnumerations.EposMode.HOMING);
        Assert.assertEquals("mode is HOMING", EPOSEnumerations.EposMode.HOMING, carouselController.getMode());
    }

    /**
     * Test of readMode method, of class SimuCarouselController.
     */
    @Test
    public void testReadMode() {
        System.out.println("readMode");
        carouselController.changeMode(EPOSEnumerations.EposMode.CURRENT);
        Assert.assertEquals("mode is CURRENT", EPOSEnumerations.EposMode.CURRENT, carouselController.readMode());
    }


    /**
     * Test of changeMode method, of class SimuCarouselController.
     */
    @Test
    public void testChangeMode_EPOSEnumerationsEposMode() {
        System.out.println("changeMode");
        carouselController.changeMode(EPOSEnumerations.EposMode.CURRENT);
        Assert.assertEquals("mode is CURRENT", EPOSEnumerations.EposMode.CURRENT, carouselController.getMode());
    }

    /**
     * Test of isInMode method, of class SimuCarouselController.
     */
    @Test
    public void testIsInMode() {
        System.out.println("Test of method isInMode of class CanOpenEPOS");
        EPOSEnumerations.EposMode aMode = EPOSEnumerations.EposMode.PROFILE_POSITION;
        carouselController.changeMode(aMode);
        // The same enum constant goes to changeMode and to isInMode, so true is expected whatever
        // mode an earlier test left behind.
        Assert.assertTrue("controller should be in mode "+aMode,  carouselController.isInMode(aMode));
    }
    
    /**
     * Test of defineAbsolutePosition method, of class SimuCarouselController.
     */
    @Test
    public void testDefineAbsolutePosition() {
        System.out.println("defineAbsolutePosition");
        int position = 35;
        // Read back with getPosition straight after the call: 35 in, 35 out.
        carouselController.defineAbsolutePosition(position);
        Assert.assertEquals("position controller is "+position, position, carouselController.getPosition());
    }


    /**
     * Test of disableOperation method, of class SimuCarouselController.
     */
    @Test
    public void testDisableOperation() {
        System.out.println("disableOperation");
        carouselController.disableOperation();
        // Each state test asserts only the state reached by its own call, whatever state the
        // previous test left. disableOperation gives SWITCHED_ON, disableVoltage gives
        // SWITCH_ON_DISABLED, shutdownController gives READY_TO_SWITCH_ON and
        // switchOnEnableOperation gives OPERATION_ENABLE.
        Assert.assertEquals("controller state", EPOSEnumerations.EposState.SWITCHED_ON, carouselController.getEposState());
    }

    
    /**
     * Test of disableVoltage method, of class SimuCarouselController.
     */
    @Test
    public void testDisableVoltage() {
        System.out.println("disableVoltage");
        carouselController.disableVoltage();
        Assert.assertEquals("controller state", EPOSEnumerations.EposState.SWITCH_ON_DISABLED, carouselController.getEposState());
    }
    
    /**
     * Test of shutdownController method, of class SimuCarouselController.
     */
    @Test
    public void testShutdownController() {
        System.out.println("shutdownController");
        carouselController.shutdownController();
        Assert.assertEquals("controller state", EPOSEnumerations.EposState.READY_TO_SWITCH_ON, carouselController.getEposState());
    }

    /**
     * Test of switchOnEnableOperation method, of class SimuCarouselController.
     */
    @Test
    public void testSwitchOnEnableOperation() {
        System.out.println("switchOnEnableOperation");
        carouselController.switchOnEnableOperation();
        Assert.assertEquals("controller state", EPOSEnumerations.EposState.OPERATION_ENABLE, carouselController.getEposState());
    }

    /**
     * Test of enable method, of class SimuCarouselController.
     */
    @Test
    public void testEnable() {
        System.out.println("enable");
        carouselController.enable();
        // enable is checked through isEnabled, not through getEposState.
        Assert.assertTrue("controller is enabled", carouselController.isEnabled());
    }
    
    /**
     * Test of convertEPOSValue method, of class EPOSController.
     */
    @Test
    public void testConvertEPOSValue() {
        System.out.println("test convertEPOSValue  of class CanOpenEPOS");
        EPOSEnumerations.EposParameter param = EPOSEnumerations.EposParameter.MaxFollowingError;
        // The test expects Long.MAX_VALUE back unchanged for MaxFollowingError, so this parameter
        // must not be narrowed to 32 bits.
        long value = Long.MAX_VALUE;
        long paramValue = EPOSController.convertEPOSValue(param, value, "controllerName");
        Assert.assertEquals("paramValue", value, paramValue);
        Assert.assertTrue("paramValue > 0", paramValue > 0);

        // 2^31 = 2147483648 must also stay positive for MaxFollowingError, unlike the same value
        // for MaxPositionLimit below.
        value = (long) Math.pow(2,31);
        paramValue = EPOSController.convertEPOSValue(param, value, "controllerName");
        Assert.assertEquals("paramValue", value, paramValue);
        Assert.assertTrue("paramValue > 0", paramValue > 0);

        param = EPOSEnumerations.EposParameter.MaxPositionLimit;
        // 2^31 - 1 = 2147483647 is the largest value expected to pass unchanged for
        // MaxPositionLimit.
        value = (long) Math.pow(2,31)-1;
        paramValue = EPOSController.convertEPOSValue(param, value, "controllerName");
        Assert.assertEquals("paramValue", value, paramValue);

        value = (long) Math.pow(2, 31);
        param = EPOSEnumerations.EposParameter.MaxPositionLimit;
        paramValue = EPOSController.convertEPOSValue(param, value, "controllerName");
        // One past that, 2147483648 is expected back as -2147483648, the signed 32-bit reading of
        // the same bits. -value gives exactly that number.
        Assert.assertEquals("paramValue", -value, paramValue);

        param = EPOSEnumerations.EposParameter.CurrentThresholdHomingMode;
        value = (long) 500;
        paramValue = EPOSController.convertEPOSValue(param, value, "controllerName");
        // 500 fits any field width, so it must come back as 500 and stay positive.
        Assert.assertEquals("paramValue", 500, paramValue);
        Assert.assertTrue("paramValue > 0", paramValue > 0);

        value = (long) 65534;
        // This line checks only Java's own narrowing, not convertEPOSValue: 65534 is 0xFFFE, and
        // as a short that is -2.
        Assert.assertEquals("paramValue", -2, (short)value);

        param = EPOSEnumerations.EposParameter.PolePairNumber;
        value = 255;
        // 255 must stay 255 for PolePairNumber, so the test expects this parameter to be read as
        // unsigned.
        paramValue = EPOSController.convertEPOSValue(param, value, "controllerName");
        Assert.assertEquals("paramValue", value, paramValue);
        Assert.assertTrue("paramValue > 0", paramValue > 0);

        param = EPOSEnumerations.EposParameter.HomingMethod;
        value = 255;
        paramValue = EPOSController.convertEPOSValue(param, value, "controllerName");
        // For HomingMethod the same 255 is expected as -1, the signed 8-bit reading of 0xFF. 35
        // lies within 0 to 127 and is returned as is.
        Assert.assertEquals("paramValue", (long) -1, paramValue);
        value = 35;
        paramValue = EPOSController.convertEPOSValue(param, value, "controllerName");
        Assert.assertEquals("paramValue", value, paramValue);
    }
    
    /**
     * Test of writeCurrent method, of class SimuCarouselController.
     */
    @Test
    public void testWriteCurrent() {
        System.out.println("writeCurrent");
        short aValue = 2314;
        carouselController.writeCurrent(aValue);
        // actualCurrent is read as a field directly, which works because the test shares the
        // controller's package. The short 2314 is widened for the comparison.
        Assert.assertEquals("actualCurrent is "+aValue,  aValue,  carouselController.actualCurrent);
        
    }
 

    /**
     * Test of readPosition  method, of class SimuCarouselController.
     */
    @Test
    public void testReadPosition() {
        System.out.println("readPosition");
        
        int position = 378;
        // The result is asserted straight away with no wait, so the simulated move must finish
        // inside writeTargetPosition, and readPosition then reports 378.
        carouselController.writeTargetPosition(position);
        Assert.assertEquals("controller position is "+position, position, carouselController.readPosition());
        
    }
    
    /**
     * Test of readCurrent  method, of class SimuCarouselController.
     */
    @Test
    public void testReadCurrent() {
        System.out.println("readCurrent");
        
        short current = 6547;
        carouselController.writeCurrent(current);
        // 6547 fits in a short, so the written and read values compare equal without any sign
        // change.
        Assert.assertEquals("controller current is "+current, current, carouselController.readCurrent());
    }
    
    
    /**
     * Test of writeTargetPosition  method, of class SimuCarouselController.
     */
    @Test
    public void testWriteTargetPosition() {
        System.out.println("###############################################################");
        System.out.println("test of testWriteTargetPosition of class SimuCarouselController");
        System.out.println("###############################################################");
        
        // Sockets are visited in the order 2, 4, 5, 3, 1. Each step checks that the socket reached
        // in the step before has left standby, so reordering the blocks means changing the
        // assertFalse targets too.
        int finalPosition = socket2.getStandbyPosition();
        // initialPosition is only printed; no assertion depends on where the carousel started.
        int initialPosition = carousel.getPosition();
        
        System.out.println("test with finalPosition="+finalPosition+" and initialPosition="+initialPosition);
        carouselController.writeTargetPosition(finalPosition);
        // carousel.getPosition must equal the target right after the controller call, which ties
        // the carousel component to this controller's simulated position.
        Assert.assertEquals("carousel position", finalPosition, carousel.getPosition());
        Assert.assertTrue("socket2 is at standby",socket2.isAtStandby());
        // This holds whatever the start position was, as long as socket1 and socket2 have
        // different standby positions.
        Assert.assertFalse("socket1 is not at standby",socket1.isAtStandby());
        Assert.assertEquals("carouselController.readPosition", finalPosition, carouselController.readPosition());
        
        finalPosition = socket4.getStandbyPosition();
        initialPosition = carousel.getPosition();
        System.out.println("test with finalPosition="+finalPosition+" and initialPosition="+initialPosition);
        
        carouselController.writeTargetPosition(finalPosition);
        Assert.assertEquals("carousel position", finalPosition, carousel.getPosition());
        Assert.assertTrue("socket4 is at standby",socket4.isAtStandby());
        Assert.assertFalse("socket2 is not at standby",socket2.isAtStandby());
        
        finalPosition = socket5.getStandbyPosition();
        initialPosition = carousel.getPosition();
        System.out.println("test with pos="+finalPosition+" and initialPosition="+initialPosition);
        
        carouselController.writeTargetPosition(finalPosition);
        Assert.assertEquals("carousel position", finalPosition, carousel.getPosition());
        Assert.assertTrue("socket5 is at standby",socket5.isAtStandby());
        Assert.assertFalse("socket4 is not at standby",socket4.isAtStandby());

        finalPosition = socket3.getStandbyPosition();
        initialPosition = carousel.getPosition();
        System.out.println("test with pos="+finalPosition+" and initialPosition="+initialPosition);

        carouselController.writeTargetPosition(finalPosition);
        Assert.assertEquals("carousel position", finalPosition, carousel.getPosition());
        Assert.assertTrue("socket3 is at standby",socket3.isAtStandby());
        Assert.assertFalse("socket5 is not at standby",socket5.isAtStandby());
                
        
        // The last move brings the carousel back to socket1 and checks that socket3, the previous
        // stop, has left standby.
        finalPosition = socket1.getStandbyPosition();
        initialPosition = carousel.getPosition();
        System.out.println("test with pos="+finalPosition+" and initialPosition="+initialPosition);
        
        carouselController.writeTargetPosition(finalPosition);
        Assert.assertEquals("carousel position", finalPosition, carousel.getPosition());
        Assert.assertTrue("socket1 is at standby",socket1.isAtStandby());
        Assert.assertFalse("socket3 is not at standby",socket3.isAtStandby());
    }

    /**
     * Test of updateFakePDOData method, of class SimuCarouselController.
     */
    @Test
    public void testUpdateFakePDOData() {
        System.out.println("updateFakePDOData of class SimuCarouselController");
        
        // cobid1 maps to pdo1 and cobid2 maps to pdo2. Each value is written to both and must come
        // back unchanged.
        long value = 0;
        carouselController.updateFakePDOData(carouselController.getCobid1(), value);
        Assert.assertEquals("pdo1", value, carouselController.getPdo1());
        
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
        
        value = 1;
        carouselController.updateFakePDOData(carouselController.getCobid1(), value);
        Assert.assertEquals("pdo1", value, carouselController.getPdo1());
        
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
        
        // 65535 fills the lower 16 bits, so reading it back shows there is no 16-bit truncation.
        value = 65535;
        carouselController.updateFakePDOData(carouselController.getCobid1(), value);
        Assert.assertEquals("pdo1", value, carouselController.getPdo1());
        
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
        
        // Negative longs have the sign bit set, so reading them back unchanged shows that all 64
        // bits are stored without masking or sign loss.
        value = -2234066821449711617L;
        carouselController.updateFakePDOData(carouselController.getCobid1(), value);
        Assert.assertEquals("pdo1", value, carouselController.getPdo1());
        
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
        
        // This last value goes only to cobid2, and pdo1 keeps the value written before it.
        value = -2305671193734396952L;
        carouselController.updateFakePDOData(carouselController.getCobid2(), value);
        Assert.assertEquals("pdo2", value, carouselController.getPdo2());
        
        
    }

    /**
     * Test of simulatePosition method, of class SimuCarouselController.
     */
    @Test
    public void testSimulatePosition() {
        System.out.println("simulatePosition of class SimuCarouselController");
        
        // Each step simulates a position and then calls carousel.updateStateWithSensors, so the
        // carousel takes its position from the controller data before the assertion.
        int pos = 1;
        carouselController.simulatePosition(pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());
        // The carousel's view and the controller's readPosition must both report 1.
        Assert.assertEquals("carouselController position", pos, carouselController.readPosition());

        // 0 clears the upper half of pdo1 before the next step sets it to 1 again.
        pos = 0;
        System.out.println("pos = "+pos);
        carouselController.simulatePosition(pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carouselController.getPosition());

      
        pos = 1;
        System.out.println("pos = "+pos);
        // position goes to the upper 32 bits of pdo1, the lower 32 bits are kept
        long pdo = (long) pos << 32;
        // The mask keeps the lower 32 bits of the current pdo1, so the expected value changes only
        // the upper half. For pos 1 that half becomes 0x00000001.
        long mask = 0x00000000FFFFFFFFL;
        long newpdo = pdo | (carouselController.getPdo1() & mask);
        carouselController.simulatePosition(pos);
        // Checked before updateStateWithSensors, so simulatePosition itself must have written
        // pdo1.
        Assert.assertEquals("pdo1", newpdo, carouselController.getPdo1());
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carouselController.getPosition());

        
        
        pos = 3000;
        System.out.println("pos = "+pos);
        carouselController.simulatePosition(pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carouselController.getPosition());

        // Negative positions must keep their sign through the upper-32-bit packing; -204200 has to
        // read back unchanged.
        pos = -204200;
        System.out.println("pos = "+pos);
        carouselController.simulatePosition(pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carouselController.getPosition());
        // updateState, and not only updateStateWithSensors, must also leave the carousel at
        // -204200.
        carousel.updateState();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());

        // The next negative values each go further from zero, and each must be reported exactly by
        // the carousel.
        pos = -1075906;
        System.out.println("pos = "+pos);
        carouselController.simulatePosition(pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());

        pos = -1948470;
        System.out.println("pos = "+pos);
        carouselController.simulatePosition(pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());

        pos = -2821074;
        System.out.println("pos = "+pos);
        carouselController.simulatePosition(pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());
        
        pos = -3694258;
        System.out.println("pos = "+pos);
        carouselController.simulatePosition(pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());
        
        
        // -1 is all ones in the upper 32 bits and must still read back as -1, not as 4294967295.
        pos = -1;
        System.out.println("pos = "+pos);
        carouselController.simulatePosition(pos);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carousel position", pos, carousel.getPosition());

    }

    /**
     * Test of simulateStatusWord method, of class SimuCarouselController.
     */
    @Test
    public void testSimulateStatusWord() {
        System.out.println("simulateStatusWord of class SimuCarouselController");
        // Status words 0, 1 and 39 are each simulated, and each must read back unchanged through
        // getStatusWord after the carousel refresh.
        int sw = 0;
        System.out.println("statusWord = "+sw);
        carouselController.simulateStatusWord(sw);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carouselController status word", sw, carouselController.getStatusWord());
        
        sw = 1;
        carouselController.simulateStatusWord(sw);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carouselController status word", sw, carouselController.getStatusWord());

        sw = 39;
        carouselController.simulateStatusWord(sw);
        carousel.updateStateWithSensors();
        Assert.assertEquals("carouselController status word", sw, carouselController.getStatusWord());

    }

    /**
     * Test of simulateSWITCH_ON_DISABLED method, of class SimuCarouselController.
     */
    @Test
    public void testSimulateSWITCH_ON_DISABLED() {
        System.out.println("simulateSimulateSWITCH_ON_DISABLED of class SimuCarouselController");
        // Puts the controller straight into SWITCH_ON_DISABLED, which getEposState must then
        // report.
        carouselController.simulateSWITCH_ON_DISABLED();
        Assert.assertEquals("carouselController state", EPOSEnumerations.EposState.SWITCH_ON_DISABLED, carouselController.getEposState());
    }

}
