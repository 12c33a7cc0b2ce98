/*
 * Checks the filter-identification chain against a simulated subsystem: the simulated Pluto
 * gateway's sensor values are changed, and FilterIdentificator should turn them into the expected
 * integer filter ID. The subsystem is started once per class and its two components are held in
 * static fields that all tests share. Before each test, setUp clears alerts and forces the ID to
 * 29, so every test starts from the same known value. Each test repeats one sequence: change the
 * gateway (simulateFilterID or replaceSensorValue), call updateValues, call updateFilterId, then
 * read getFilterId.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.security.SecureRandom;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.simulation.SimuPlutoGatewayWithFilterID;

/**
 * Test FilterIdentificator component of FCS. you need the FCS configuration
 * files with at least 'simulation' files to launch this test class.
 */
public class FilterIdentificatorToto extends CcsTestCaseTemplate {

    /**
     * Static so that the one subsystem started in before() serves every test; after() shuts it
     * down once all tests have run.
     */
    private static Subsystem filterIdentificatorSubsystem = null;
    private static FilterIdentificator filterIdentificator;
    private static SimuPlutoGatewayWithFilterID plutoGateway;
    /**
     * Used only by testSimulateFilterID to pick one extra ID to check on each run.
     */
    private final SecureRandom randomGenerator = new SecureRandom();

    /**
     * Starts the simulated filterIdentificator subsystem and looks up the
     * FilterIdentificator and its simulated Pluto gateway.
     *
     * @throws java.lang.Exception
     */
    @BeforeClass
    public static void before() throws Exception {
        System.out.println("************************************************************************");
        System.out.println("***               TESTS OF FilterIdentificator                      ****");
        System.out.println("************************************************************************");
        // The subsystem is built from the "filterIdentificator__simulation" description and its
        // agent is started before any component is looked up from it.
        filterIdentificatorSubsystem = BootUtils.getSubsystemFromFile("filterIdentificator__simulation", "");
        filterIdentificatorSubsystem.startAgent();

        ComponentLookup lookup = filterIdentificatorSubsystem.getComponentLookup();

        // Both casts throw ClassCastException if the component at the path has another type, so
        // the description must place these exact classes at these paths.
        filterIdentificator = (FilterIdentificator) lookup.getComponentByPath("main/filterIdentificator");
        plutoGateway = (SimuPlutoGatewayWithFilterID) lookup.getComponentByPath("main/tcpProxy/acSensorsGateway");
    }

    @Before
    public void setUp() throws Exception {

        Utils.printJoliSetUp("FilterIdentificatorTest");
        // Clearing all alerts before each test keeps alerts raised by an earlier test from
        // carrying over into the next one.
        AlertService alertService = filterIdentificatorSubsystem.getAgentService(AlertService.class);
        alertService.clearAllAlerts();
        //this ensures a non zero Filterid at the begining
        plutoGateway.simulateFilterID(29);
        // The gateway values are refreshed, then the identificator recomputes, in the same order
        // every test uses before it reads the ID.
        plutoGateway.updateValues();
        filterIdentificator.updateFilterId();
        int expResult = 29;
        int result = filterIdentificator.getFilterId();
        // Because this runs before every test, each test starts at 29 (binary 11101), whatever
        // order JUnit runs the tests in.
        Assert.assertEquals("In the begining filterID=1", expResult, result);

    }

    @After
    public void tearDown() throws Exception {
    }

    @AfterClass
    public static void after() throws Exception {
        System.out.println("****************************************************");
        System.out.println("*** FilterIdentificator test end    ***");
        System.out.println("****************************************************");
        filterIdentificatorSubsystem.shutdownAgent();
    }

    /**
     * Test of getFilterId method.
     * <br>
     * Test procedure:
     * <br> 1. Modify one sensor and see that filter ID change
     * <br> 2. Modify another sensor and see that filter ID change
     */
    @Test
    public void testgetFilterId() {
        System.out.println("getFilterId");
        int id;
        id = filterIdentificator.getFilterId();
        System.out.println("getFilterId=" + id + " binaire=" + Integer.toBinaryString(id));
        //1 modify sensor[0] = true
        plutoGateway.replaceSensorValue(filterIdentificator.getFilterIDSensors().get(0), true);
        plutoGateway.updateValues();
        filterIdentificator.updateFilterId();
        id = filterIdentificator.getFilterId();
        System.out.println("getFilterId=" + id + " binaire=" + Integer.toBinaryString(id));
        Assert.assertEquals("filterID", 28, filterIdentificator.getFilterId());

        //2 modify sensor[1] = false
        plutoGateway.replaceSensorValue(filterIdentificator.getFilterIDSensors().get(1), false);
        plutoGateway.updateValues();
        filterIdentificator.updateFilterId();
        id = filterIdentificator.getFilterId();
        System.out.println("getFilterId=" + id + " binaire=" + Integer.toBinaryString(id));
        Assert.assertEquals("filterID", 30, filterIdentificator.getFilterId());
    }

    /**
     * Test of simulateFilterID method, of class SimuPlutoGatewayWithFilterID.
     * <br>
     * Test procedure:
     * <br> call simulateFilterID with 5 and 12, check that 64 is rejected,
     * then call it with a random argument between 1 and 62.
     */
    @Test
    public void testSimulateFilterID() {
        System.out.println("simulateFilterID");
        plutoGateway.simulateFilterID(5);
        plutoGateway.updateValues();
        filterIdentificator.updateFilterId();
        Assert.assertEquals("Now filterID is 5", 5, filterIdentificator.getFilterId());
        plutoGateway.simulateFilterID(12);
        plutoGateway.updateValues();
        filterIdentificator.updateFilterId();
        Assert.assertEquals("Now filterID is 12", 12, filterIdentificator.getFilterId());
        try {
            // The catch takes any Exception as proof that 64 was refused. Assert.fail throws an
            // AssertionError, which is not an Exception, so if no exception is thrown the test
            // still fails.
            plutoGateway.simulateFilterID(64);
            Assert.fail("argument of simulateFilterID must be < 64");
        } catch (Exception ex) {
            System.out.println(ex);
        }
        // nextInt(63) returns 0 to 62. A draw of 0 skips the check, so the random case only ever
        // covers 1 to 62.
        int randomFilterID = randomGenerator.nextInt(63);
        if (randomFilterID > 0) {
            System.out.println("simulateFilterID with randomFilterID=" + randomFilterID);
            plutoGateway.simulateFilterID(randomFilterID);
            plutoGateway.updateValues();
            filterIdentificator.updateFilterId();
            Assert.assertEquals("Now filterID is " + randomFilterID, randomFilterID, filterIdentificator.getFilterId());
        }
    }

    /**
     * Test of filter identification
     */
    @Test
    public void testIdentification() {
        // The expected value follows the inverted sensor-to-bit rule seen in testgetFilterId:
        // sensors F,T,T,T,F,T set only bits 0 and 4, giving 1 + 16 = 17.
        plutoGateway.replaceSensorValue(filterIdentificator.getFilterIDSensors().get(0), false);
        plutoGateway.replaceSensorValue(filterIdentificator.getFilterIDSensors().get(1), true);
        plutoGateway.replaceSensorValue(filterIdentificator.getFilterIDSensors().get(2), true);
        plutoGateway.replaceSensorValue(filterIdentificator.getFilterIDSensors().get(3), true);
        plutoGateway.replaceSensorValue(filterIdentificator.getFilterIDSensors().get(4), false);
        plutoGateway.replaceSensorValue(filterIdentificator.getFilterIDSensors().get(5), true);
        plutoGateway.updateValues();
        filterIdentificator.updateFilterId();
        int id = filterIdentificator.getFilterId();
        System.out.println("getFilterId=" + id + " binaire=" + Integer.toBinaryString(id));
        Assert.assertEquals("filterID", 17, filterIdentificator.getFilterId());
    }

}
