/*
 * Boots the Loader subsystem once in simulation and standalone mode and drives the simulated
 * loader clamp controller. The tests check both the controller's own current and position values
 * and the clamp state the loader reports. The clamp and its controller are found under the paths
 * "hooks" and "hooksController" and are shared by both tests through static fields. Controller
 * values are checked straight after each write, while clamp state is asserted only after
 * loader.updateStateWithSensors has been called.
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
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystems.fcs.Loader;
import org.galvirio.ccs.subsystems.fcs.LoaderClamp;

public class SimuLoaderClampControllerTest extends CcsTestCaseTemplate {

    private static ComponentLookup lookup;
    /**
     * Starts as null so that after() can tell whether before() got far enough to create the
     * subsystem.
     */
    private static Subsystem loaderSubsystem = null;
    private static LoaderClamp clamp;
    private static Loader loader;
    private static SimuLoaderClampController clampController;


    @BeforeClass
    public static void before() throws Exception {
        System.out.println("******************************************************");
        System.out.println("TESTS OF LOADER CLAMP CONTROLLER IN STANDALONE MODE");
        System.out.println("******************************************************");
        //this is needed to choose simulation classes
        Properties props = BootstrapResourceUtils.getBootstrapSystemProperties();
        props.setProperty("org.galvirio.ccs.run.mode", "simulation");
        //this is needed to access the actual state of components
        //and execute the test on standalone components
        System.setProperty("org.galvirio.ccs.fcs.instance.loader.standalone", "true");
        // The subsystem is built only after both properties above are set, so it picks them up.
        loaderSubsystem = BootUtils.getSubsystemFromFile("Loader");
        loaderSubsystem.startAgent();
        // Waits up to 60 seconds for CONFIGURED before any component is looked up.
        loaderSubsystem.getAgentService(AgentStateService.class).waitForStatePredicate((t) -> t.isInState(ConfigurationState.CONFIGURED), 60, TimeUnit.SECONDS);

        lookup = loaderSubsystem.getComponentLookup();
        clamp = (LoaderClamp) lookup.getComponentByPath("hooks");
        clampController = (SimuLoaderClampController) lookup.getComponentByPath("hooksController");
        loader = (Loader) lookup.getComponentByPath("loader");
        
      }
    
    @AfterClass
    public static void after() throws Exception {
        if (loaderSubsystem != null) {
            loaderSubsystem.shutdownAgent();
            loaderSubsystem.getAgentService(AgentStateService.class).waitForStatePredicate((t) -> t.isInState(PhaseState.OFF_LINE), 60, TimeUnit.SECONDS);
        }
        // Clears the standalone flag so that later test classes in the same JVM do not inherit it.
        System.getProperties().remove("org.galvirio.ccs.fcs.instance.loader.standalone");
    }

    
    @Before
    public void setUp() {
    }
    
    @After
    public void tearDown() {
    }


    @Test
    public void testWriteCurrent() {
        System.out.println("###writeCurrent");
        int aValue = 0;
        System.out.println("#aValue = "+aValue);
        // Zero and 5000 check that a written current is reached at once: isTargetReached and
        // actualCurrent are asserted with no wait.
        clampController.writeCurrent(aValue);
        Assert.assertTrue("target current is reached", clampController.isTargetReached());
        Assert.assertTrue("actual current is "+aValue,  clampController.actualCurrent ==  aValue);
        
        aValue = 5000;
        System.out.println("#aValue = "+aValue);
        clampController.writeCurrent(aValue);
        Assert.assertTrue("target current is reached", clampController.isTargetReached());
        Assert.assertTrue("actual current is "+aValue,  clampController.actualCurrent ==  aValue);
        
        //Test clamping
        aValue = clamp.getCurrentToClamp();
        System.out.println("#aValue = "+aValue);
        clampController.writeCurrent(aValue);
        // The clamping current comes from the clamp component's own setting.
        // loader.updateStateWithSensors runs before isClamped is checked.
        loader.updateStateWithSensors();
        Assert.assertTrue("target current is reached", clampController.isTargetReached());
        Assert.assertTrue("actual current is "+aValue,  clampController.actualCurrent ==  aValue);
        Assert.assertTrue("clamp is CLAMPED", clamp.isClamped());
        
        //Test opening
        aValue = clamp.getCurrentToOpen();
        System.out.println("#aValue = "+aValue);
        clampController.writeCurrent(aValue);
        // Same sequence with the opening current. The clamp must then report opened, so the
        // clamped state from the step before must not remain.
        loader.updateStateWithSensors();
        Assert.assertTrue("target current is reached", clampController.isTargetReached());
        Assert.assertTrue("actual current is "+aValue,  clampController.actualCurrent ==  aValue);
        Assert.assertTrue("clamp is OPENED", clamp.isOpened());
        
        
    }


    @Test
    public void testWriteTargetPosition() {
        System.out.println("###writeTargetPosition");
        int positionToReached = 0;
        System.out.println("#positionToReached = "+positionToReached);
        // Position 0 is written first, and both isTargetReached and getPosition must match it with
        // no wait.
        clampController.writeTargetPosition(positionToReached);
        Assert.assertTrue("target position is reached", clampController.isTargetReached());
        Assert.assertTrue("current position is "+positionToReached,  clampController.getPosition() ==  positionToReached);
        
        
        //Test closing
        positionToReached = clamp.getRelativePositionToClose();
        System.out.println("#positionToReached = "+positionToReached);
        // The clamp's configured closing position is written and read back. After the loader
        // refresh the clamp must report closed.
        clampController.writeTargetPosition(positionToReached);
        Assert.assertTrue("target position is reached", clampController.isTargetReached());
        Assert.assertTrue("current position is "+positionToReached,  clampController.getPosition() ==  positionToReached);
        loader.updateStateWithSensors();
        Assert.assertTrue("clamp is CLOSED", clamp.isClosed());
        
        
    }

}
