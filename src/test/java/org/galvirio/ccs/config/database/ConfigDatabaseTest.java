/*
 * Runs one integration scenario against a ConfigurationFacade backed by a HibernateDAO built from
 * a test configuration file. The class-level setup creates the facade, two Profiles holders and a
 * deprecation listener once, and the single test reuses that static state. The test registers two
 * subsystem descriptions, then configuration profiles, then timed runs, and finally queries which
 * profile and parameter values were active at given instants. The steps depend on this order,
 * because each query reads what earlier registrations stored in the database.
 */
package org.galvirio.ccs.config.database;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.config.ConfigProfile;
import org.galvirio.ccs.config.ConfigurationFacade;
import org.galvirio.ccs.config.Factories;
import org.galvirio.ccs.config.ParameterDescription;
import org.galvirio.ccs.config.SubsystemDescription;
import org.galvirio.ccs.config.dao.hibernate.HibernateDAO;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;

/**
 * This class sets up an in memory hsqldb database for a ConfigurationFacade to
 * use and runs a number of integration test to demonstrate its operation.
 */
public class ConfigDatabaseTest extends CcsTestCaseTemplate {

    private static ConfigurationFacade.Profiles profilesA;
    private static ConfigurationFacade.Profiles profilesB;
    private static ConfigurationFacade configurationFacade;

    public ConfigDatabaseTest() {
    }

    /**
     * Start the configuration facade and deal with any initial registrations.
     *
     * @throws Exception
     */
    @BeforeClass
    public static void setupClass() throws Exception {
        // Set to false to get logging of SQL statements on console.
        System.setProperty("hsqldb.reconfig_logging", "true");
        // Force hibernate to use JDK Logger
        System.setProperty("org.jboss.logging.provider", "jdk");
        // Turn off database logging noise (nearly ob the same as setting true for hsqldb.reconfig_logging)
        Logger.getLogger("hsqldb.db").setLevel(Level.OFF);
        // Turn off hibernate logging noise.
        Logger.getLogger("org.hibernate").setLevel(Level.OFF);
        Logger.getLogger("org.jboss").setLevel(Level.OFF);
        // Setup database
        HibernateDAO hibernateDAO = new HibernateDAO(new File("src/test/resources/hsql_mem_hibernate.cfg.xml"));
        // Every later call in the test goes through this single facade, so the database contents
        // build up across the whole scenario.
        configurationFacade = new ConfigurationFacade(hibernateDAO);
        profilesA = new ConfigurationFacade.Profiles();
        profilesB = new ConfigurationFacade.Profiles();
        // The listener is attached to the facade but is kept in no field, so the test never reads
        // what it records.
        TztDeprecationListener deprecationListener = new TztDeprecationListener();
        configurationFacade.setDeprecationListener(deprecationListener);
    }

    @Before
    public void init() {
    }

    @Test
    public void testScenarios() throws Exception {

        /**
         * Test a set of scenarios.
         *
         */
        String descA = "configurationA";

        final SubsystemDescription subsystemDescriptionA = BootUtils.buildSubsystemDescription(descA);
        Assert.assertNotNull(subsystemDescriptionA);

        final String subNameA = subsystemDescriptionA.getSubsystemName();

        final SubsystemDescription subsystemDescriptionB = BootUtils.buildSubsystemDescription("mapParmsA");
        Assert.assertNotNull(subsystemDescriptionB);

        // Registration puts the generated profiles into profilesA. The test takes the first entry
        // as the default profile and expects it to be named ":".
        configurationFacade.registerSubsystemDescription(subsystemDescriptionA, profilesA);
        ConfigProfile defaultProfileA = profilesA.getRegistered().get(0);
        System.out.println("registered subsystem description " + subsystemDescriptionA);
        System.out.println("registered default configuration" + defaultProfileA);
        //check id
        final long idA = subsystemDescriptionA.getId();
        Assert.assertTrue("id of subsystem description should be > 0", idA > 0);
        Assert.assertNotNull("default profile problem ? " + defaultProfileA, defaultProfileA);
        Assert.assertEquals("default profile problem ? " + defaultProfileA, ":", defaultProfileA.getName());

        configurationFacade.registerSubsystemDescription(subsystemDescriptionB, profilesB);
        ConfigProfile defaultProfileB = profilesB.getRegistered().get(0);
        System.out.println("registered subsystem description " + subsystemDescriptionB);
        System.out.println("registered default configuration" + defaultProfileB);
        Assert.assertTrue("id of subsystem description should be > 0", subsystemDescriptionB.getId() > 0);
        Assert.assertNotNull("default profile problem ? " + defaultProfileB, defaultProfileB);
        Assert.assertEquals("default profile problem ? " + defaultProfileB, ":", defaultProfileB.getName());

        // Registering the same description again, with a cleared holder, must leave its id
        // unchanged.
        configurationFacade.registerSubsystemDescription(subsystemDescriptionA, profilesA.clear());
        Assert.assertEquals("same registration should not change object", idA, subsystemDescriptionA.getId());

        // At this point only the two default profiles exist, one per description. A duplicate from
        // the re-registration above would raise the count to 3.
        List l = configurationFacade.simpleHQLRequest("from AConfigProfile");
        Assert.assertEquals("there should be 2 different default profiles :" + l, 2L, l.size());
        // all 3 of these represent same config.
        ConfigProfile configProfileA1 = Factories.createRawConfigProfile(subsystemDescriptionA, "", "config1");
        Assert.assertNotNull("initial profile should not be null", configProfileA1);
        ConfigProfile staticConfigProfile = Factories.copyProfile(defaultProfileA, "config2", false);
        Assert.assertNotNull("initial profile should not be null", staticConfigProfile);
        ConfigProfile failConfigProfile = Factories.copyProfile(defaultProfileA, "config3", false);
        Assert.assertNotNull("initial profile should not be null", failConfigProfile);

        //change value of "main/max" for each;
        configProfileA1.addParameterConfiguration("main//max", "2000");
        staticConfigProfile.addParameterConfiguration("main//max", "2000");
        failConfigProfile.addParameterConfiguration("main//max", "2000");

        // create some differences, and pb.
        staticConfigProfile.addParameterConfiguration("main//info", "static!");
        // This call replaces the earlier "2000", so config2 ends with max at "10", while config1
        // keeps "2000".
        staticConfigProfile.addParameterConfiguration("main//max", "10");
        failConfigProfile.addParameterConfiguration("main//value", "-2000.0");
        System.out.println("Registering configProfileA");
        // Only config1 and config2 are registered here, and each gets a positive id from the
        // registration.
        configurationFacade.registerConfigProfile(configProfileA1);
        //check id
        Assert.assertTrue("id of profile should be >0", configProfileA1.getId() > 0);
        System.out.println("Registering configProfileB");
        configurationFacade.registerConfigProfile(staticConfigProfile);
        //check id
        Assert.assertTrue("id of profile should be >0", staticConfigProfile.getId() > 0);

        // end scenario 
        Thread.sleep(200);

        // start scenario
        long start1 = System.currentTimeMillis();
        // The two runs share one timeline. With T as the current time, start1 = T, end1 = T+2000,
        // middle1 = T+1000, start2 = T+3000, end2 = T+5000 and middle2 = T+4000. The midpoints are
        // the instants the queries probe.
        long end1 = start1 + 2000;
        long middle1 = (start1 + end1) / 2;

        long start2 = end1 + 1000;
        long end2 = start2 + 2000;
        long middle2 = (start2 + end2) / 2;

        System.out.println("Registering run for configurationA");
        // The raw profile built from "" and "config1" is addressed by the name ":config1", and the
        // getConfigRunningAt check below confirms that name.
        configurationFacade.registerRun(subNameA, ":config1", descA, start1);

        SubsystemDescription description3 = configurationFacade.getActiveSubsystemDescription(subNameA, descA);
        Assert.assertNotNull("could not find active subsystem description with subsystem name : " + subNameA, description3);
        System.out.println("DESCRIPTION QUERY YIELDS " + description3);
        Assert.assertNotEquals("size of parameter description should be >0", 0L, description3.getParamDescriptionMap().size());

        ConfigProfile runningConfig = configurationFacade.getConfigRunningAt(subNameA, middle1);
        Assert.assertNotNull(runningConfig);
        Assert.assertEquals(":config1", runningConfig.getName());

        // config1 sets only max, so the info value checked here does not come from that profile.
        // Max reads back the "2000" that config1 set.
        String value = configurationFacade.getActiveValueAt(subNameA, "main//info", middle1);
        Assert.assertEquals("testMain", value);
        value = configurationFacade.getActiveValueAt(subNameA, "main//max", middle1);
        Assert.assertEquals("2000", value);

        //check end of run.
        configurationFacade.endRun(subNameA, ":config1", descA, end1);

        value = configurationFacade.getActiveValueAt(subNameA, "main//info", middle1);
        Assert.assertEquals("testMain", value);
        value = configurationFacade.getActiveValueAt(subNameA, "main//max", middle1);
        Assert.assertEquals("2000", value);

        // START RUN 2
        configurationFacade.registerRun(staticConfigProfile.getSubsystemName(), staticConfigProfile.getName(), staticConfigProfile.getTag(), start2);
        //register engineering run
        ConfigProfile engineeringProfile = Factories.copyProfile(staticConfigProfile, "_engineering(config2)",true);
        Assert.assertNotNull(engineeringProfile);

        configurationFacade.registerConfigProfile(engineeringProfile);
        Assert.assertTrue (engineeringProfile.getId()>0);
        // The engineering run starts 100 ms after run 2, so it is the one in effect at the probe
        // instants below.
        configurationFacade.registerRun(engineeringProfile.getSubsystemName(), engineeringProfile.getName(), engineeringProfile.getTag(), start2+100);
        // modify parameter during engineering
        configurationFacade.modifyParmDuringEngineering(engineeringProfile, "main//max", middle2 - 100, "1000");
        configurationFacade.modifyParmDuringEngineering(engineeringProfile, "main//max", middle2 + 100, "1500");
        Assert.assertEquals("1000",configurationFacade.getActiveValueAt(subNameA, "main//max", middle2));
        Assert.assertEquals("1500",configurationFacade.getActiveValueAt(subNameA, "main//max", middle2+200)); 
      
        // now register as a Static configuration and check.
        ConfigProfile registeredProfileA = Factories.copyProfile(engineeringProfile, "configNew", false);
        Assert.assertFalse("New profile should NOT be in engineering mode",registeredProfileA.isDirty());
        
        configurationFacade.registerConfigProfile(registeredProfileA);        
        Assert.assertTrue("id of profile should be positive",registeredProfileA.getId()>0);
        // The new profile's run starts at end2, so a query 200 ms later must report it as the
        // running profile.
        configurationFacade.registerRun(registeredProfileA.getSubsystemName(), registeredProfileA.getName(), registeredProfileA.getTag(), end2);
        ConfigProfile cp = configurationFacade.getConfigRunningAt(subNameA, end2+200);
        Assert.assertEquals("registered profile should be running.",registeredProfileA.getName(),cp.getName());
        
        
        // debug simpleHQLRequest
        List res = configurationFacade.simpleHQLRequest("from GhostSubsystemDescription");
        System.out.println("GHOST= " + res);
        // The query depends on the ghost description with id 1 and on at least one matching
        // parameter. get(0) throws if the result is empty, and the first element is cast to
        // ParameterDescription.
        res = configurationFacade.simpleHQLRequest(" SELECT P FROM GhostSubsystemDescription G left join G.paramDescriptions as P WHERE G.id=1 AND P.simpleName='son//max'");
        Assert.assertEquals("Description value : ", "1000", ((ParameterDescription) res.get(0)).getParameterBase().getDefaultValue());

        //debug raw Subsystem + ConfigFacade   
        NodeModularSubsystem rawSub = (NodeModularSubsystem) BootUtils.getSubsystemFromFile(descA);
        rawSub.start();
        rawSub.switchToEngineeringMode();
        Assert.assertNotNull(rawSub);
        rawSub.shutdown();

    }

}
