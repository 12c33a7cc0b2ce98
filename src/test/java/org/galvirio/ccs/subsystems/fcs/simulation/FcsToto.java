/*
 * Runs the whole FCS in simulation mode and checks filter handling across the carousel and the
 * autochanger. before() switches the boot properties to simulation, starts the "fcs" subsystem,
 * and waits for it to be configured. It then looks up the components, gives the three online
 * clamps identical current settings, and requires the changer to be ready. The tests drive the
 * simulated autochanger Pluto gateway or FcsMain, refresh state from the sensors, and then assert
 * on the autochanger's filter ID and truck position. The static components are shared by all
 * tests, and after() shuts the agent down and waits for it to go off line.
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
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.scripting.CCS;
import org.galvirio.ccs.scripting.jython.JythonScriptExecutorUtils;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystems.fcs.Autochanger;
import org.galvirio.ccs.subsystems.fcs.AutochangerOnlineClamp;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoTrucks;
import org.galvirio.ccs.subsystems.fcs.FcsMain;
import org.galvirio.ccs.subsystems.fcs.Utils;

/**
 * Test FCS component. you need the FCS configuration files to launch this test
 * class.
 */
public class FcsToto extends CcsTestCaseTemplate {

    /**
     * These fields are static because the subsystem is started once for the class, and every test
     * works on the same component instances.
     */
    private static Subsystem fcsSubsystem = null;
    private static FcsMain main;
    private static Autochanger autochanger;
    private static AutochangerTwoTrucks trucks;
    private static SimuAutochangerPlutoGateway acPlutoGateway;
    private static AutochangerOnlineClamp onlineClampXminus;
    private static AutochangerOnlineClamp onlineClampXplus;
    private static AutochangerOnlineClamp onlineClampYminus;
    private static AutochangerOnlineClamp[] onlineClampsList;

    @BeforeClass
    public static void before() throws Exception {
        System.out.println("************************************************************************************");
        System.out.println("***                  TESTS OF THE WHOLE FCS SIMULATED                            ***");
        System.out.println("************************************************************************************");
        Properties props = BootstrapResourceUtils.getBootstrapSystemProperties();
        // The run mode must be set in the bootstrap properties before getSubsystemFromFile builds
        // the subsystem, so that it is created in simulation mode.
        props.setProperty("org.galvirio.ccs.fcs.run.mode", "simulation");
        fcsSubsystem = BootUtils.getSubsystemFromFile("fcs", "");
        fcsSubsystem.startAgent();

        // Waits up to 60 seconds for the CONFIGURED state before any component lookup or
        // configuration call.
        fcsSubsystem.getAgentService(AgentStateService.class).waitFor(s -> s.isInState(ConfigurationState.CONFIGURED), 60, TimeUnit.SECONDS);

        ComponentLookup lookup = fcsSubsystem.getComponentLookup();

        main = (FcsMain) lookup.getComponentByPath("main");
        autochanger = (Autochanger) lookup.getComponentByPath("autochanger");
        acPlutoGateway = (SimuAutochangerPlutoGateway) lookup.getComponentByPath("acSensorsGateway");
        trucks = (AutochangerTwoTrucks) lookup.getComponentByPath("autochangerTrucks");
        // The trucks' position is read from sensors once after lookup, before the clamps are set
        // up and the readiness check runs.
        trucks.updatePosition();
        onlineClampXminus = (AutochangerOnlineClamp) lookup.getComponentByPath("onlineClampXminus");
        onlineClampXplus = (AutochangerOnlineClamp) lookup.getComponentByPath("onlineClampXplus");
        onlineClampYminus = (AutochangerOnlineClamp) lookup.getComponentByPath("onlineClampYminus");

        // Gathering the three clamps in an array lets the loop below apply one identical set of
        // currents to each of them.
        onlineClampsList = new AutochangerOnlineClamp[]{onlineClampXminus, onlineClampXplus, onlineClampYminus};
        for (AutochangerOnlineClamp clamp : onlineClampsList) {
            // Each clamp gets the same values: 300 as the increment to close and to open, 532 as
            // the increment to clamp, 300 to 1800 as the range for closing, -300 to open and 4992
            // to clamp.
            clamp.setIncrementCurrentToClose(300);
            clamp.setIncrementCurrentToOpen(300);
            clamp.setIncrementCurrentToClamp(532);
            clamp.setInitialCurrentToClose(300);
            clamp.setFinalCurrentToClose(1800);
            clamp.setCurrentToOpen(-300);
            clamp.setCurrentToClamp(4992);
        }

        // If the changer is not ready, this assertion fails inside @BeforeClass, and JUnit then
        // runs none of the tests in the class.
        Assert.assertTrue("Carousel and Autochanger hardware is ready", main.isChangerReady());
    }

    @AfterClass
    public static void after() throws Exception {
        fcsSubsystem.shutdownAgent();
        // After shutdown it waits up to 60 seconds for OFF_LINE, so the agent is fully down before
        // the test class ends.
        fcsSubsystem.getAgentService(AgentStateService.class).waitFor(s -> s.isInState(PhaseState.OFF_LINE), 60, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws DriverException {
        Utils.printJoliSetUp("FcsTest");
    }

    /**
     * Test simulateAutochangerTrucksAreAtStandby method.
     * <br>
     * Test procedure:
     * <br> 1. setup the filter Number 29 on autochanger  and check the filter id is 29.
     * <br> 2. call simulateAutochangerTrucksAreAtStandby
     * <br> 3. check trucks are on STANDBY
     * <br> 4. check the filter 29 is still on the autochanger
     */
    @Test
    public void testSimulateAutochangerTrucksAreAtStandby() {
        System.out.println("************************************************************************************");
        System.out.println("*** test simulateAutochangerTrucksAreAtStandby from SimuAutochangerPlutoGateway  ***");
        System.out.println("************************************************************************************");
        int id = 29;
        // The simulated ID only reaches the autochanger after updateStateWithSensors, which is why
        // that call sits between the simulation and the assertions.
        acPlutoGateway.simulateFilterIDOnAutochanger(id);
        autochanger.updateStateWithSensors();
        Assert.assertEquals("filter on trucks is now " + id, id, autochanger.getFilterID());
        Assert.assertTrue("filter ID 29 is on AC", autochanger.isFilterOnAC(id));
        // After the trucks are moved to STANDBY, state is refreshed through main rather than the
        // autochanger. The test then checks both the new truck position and that filter 29 was not
        // lost by the move.
        acPlutoGateway.simulateAutochangerTrucksAreAtStandby();
        main.updateStateWithSensors();
        Assert.assertTrue("AC trucks at STANDBY", trucks.isAtStandby());
        Assert.assertTrue("filter ID 29 is still on AC", autochanger.isFilterOnAC(id));
    }

    /**
     * Test Exchange Between Carousel And Autochanger method.
     * <br>
     * Test procedure:
     * <br> setFilter(myfilterId) should be successful, check next the AC has this filter online
     *
     * @throws DriverException
     */
    @Test
    public void testExchangeBetweenCarouselAndAutochanger() throws DriverException {
        System.out.println("*******************************************************");
        System.out.println("*** test Exchange Between Carousel And Autochanger  ***");
        System.out.println("*******************************************************");
        int myfilterId = 15;
        // setFilter(15) runs the whole carousel-to-autochanger exchange, and the test judges
        // success only by the filter ID the autochanger reports afterwards.
        main.setFilter(myfilterId);
        Assert.assertEquals("filter online ID", myfilterId, autochanger.getFilterID());
    }

    /**
     * run the Jython script fcsTest.py
     *
     * @throws java.lang.Exception
     */
    public void launchScript() throws Exception {
        System.out.println("**************************************");
        System.out.println("***       launch  fcsTest.py       ***");
        System.out.println("**************************************");
        // The scripting environment is set up before the phase check and the script run. The
        // script is only run if the subsystem is already OPERATIONAL.
        CCS.initializeScriptingEnvironment();

        Assert.assertTrue("fcsSubsystem should be in OPERATIONAL phase.",
                fcsSubsystem.getAgentService(AgentStateService.class).isInState(PhaseState.OPERATIONAL));
        // The script is given as a resource path and receives no arguments.
        JythonScriptExecutorUtils.executeScript("org/galvirio/ccs/subsystems/fcs/scripts/fcsTest.py", new String[0]);
        System.out.println("**************************************");
        System.out.println("*** end of execution of fcsTest.py ***");
        System.out.println("**************************************");
    }
}
