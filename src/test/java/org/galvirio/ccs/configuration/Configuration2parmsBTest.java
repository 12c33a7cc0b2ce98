/*
 * Boots the mapParmsA subsystem from its description and fetches four of its modules by name. It
 * then sends "change minMax" commands and checks the modules' getters afterwards. Map-typed
 * modules get a map with "min" and "max" keys, and struct-typed modules get an int array in min,
 * max order. The predicate tests send one accepted pair and then a pair with min 9 that must fail
 * with IllegalArgumentException. All tests share the single subsystem started once for the class.
 */
package org.galvirio.ccs.configuration;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.node_building.ModuleWithMapParms;
import org.galvirio.ccs.node_building.ModuleWithStructParms;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;
import org.galvirio.ccs.testutils.CommandSender;

public class Configuration2parmsBTest {

    private static CommandSender commandSender;
    /**
     * Static, because JUnit creates a new instance per test but the subsystem is built only once
     * in initAgents.
     */
    private static NodeModularSubsystem s = null;
    private static ModuleWithMapParms mainModule = null;
    private static ModuleWithStructParms structModule = null;
    private static ModuleWithMapParms mapChild = null;
    private static ModuleWithStructParms structModule2 = null;
    private static final String subsystemName = "mapParmsA";

    @BeforeClass
    public static void initAgents() {
        // Set before the CommandSender and subsystem are created, so anything reading them at
        // creation sees the mock transport and test context.
        System.setProperty("org.galvirio.ccs.transport", "mock:single");
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("org.galvirio.ccs.testcontext", "true");
        System.setProperty("org.galvirio.ccs.startInEngineeringMode","true");
        commandSender = new CommandSender();
        try {
            // The modules are looked up before start; a wrong cast throws ClassCastException,
            // which the catch below turns into a failed assertion.
            s = (NodeModularSubsystem) BootUtils.getSubsystemFromFile("/org/galvirio/ccs/node_building/mapParmsA.groo");
            mainModule = (ModuleWithMapParms) s.getLookup().getComponentByName("main");
            structModule = (ModuleWithStructParms) s.getLookup().getComponentByName("structChild");
            mapChild = (ModuleWithMapParms) s.getLookup().getComponentByName("mapChild");
            structModule2 = (ModuleWithStructParms) s.getLookup().getComponentByName("structChild2");
            s.start();
            // Gives the subsystem time to come up before any test sends commands.
            Thread.sleep(5000);
        } catch (Exception ex) {
            // Any build or start failure fails the whole class setup rather than one test.
            Assert.assertTrue("Failed building subsystem : " + ex, false);
        }
    }

    @AfterClass
    public static void shutdownAgents() throws Exception {

        try {
            s.shutdown();
            // Waits for shutdown to finish, then resets the properties so later tests in the same
            // JVM do not inherit engineering mode or the test context.
            Thread.sleep(5000);
        } catch (Exception ex) {
            Assert.assertTrue("Exception thrown at shutdown : " + ex, false);
        }
        commandSender.shutdown();
        System.setProperty("org.galvirio.ccs.startInEngineeringMode", "false");
        System.setProperty("org.galvirio.ccs.testcontext","false");
	System.setProperty("org.galvirio.ccs.sharedJVM", "false");        
    }

    @Test
    public void testMapConfiguration() {
        Map<String, Integer> map = new HashMap<>();
        map.put("min", 20);
        map.put("max", 300);
        // Addressed to the bare subsystem name, so the command reaches the module named main.
        commandSender.executeCommand(subsystemName, "change", "minMax", map);
        System.out.println(" state of Main " + mainModule);
        Assert.assertEquals("Main min value : ", 20, mainModule.getMin());
        Assert.assertEquals("Main max value : ", 300, mainModule.getMax());
    }
    
    @Test
    public void testMapPredicateConfiguration() {
        Map<String, Integer> smallMap = new HashMap<>();
        smallMap.put("min", 12);
        smallMap.put("max", 42);
        Map<String, Integer> failMap = new HashMap<>();
        failMap.put("min", 9);
        failMap.put("max", 200);
        // The "subsystem/module" path targets the child module instead of main.
        commandSender.executeCommand(subsystemName+"/mapChild", "change", "minMax", smallMap);
        System.out.println(" state of MapChild " + mapChild);
        Assert.assertEquals("mapChild min value : ", 12, mapChild.getMin());
        Assert.assertEquals("mapChild max value : ", 42, mapChild.getMax());
        // Passing an exception class first makes executeCommand expect that exception. The first
        // map was accepted, so mapChild keeps 12 and 42.
        commandSender.executeCommand(IllegalArgumentException.class, subsystemName+"/mapChild", "change", "minMax", failMap);
    }
    
    @Test
    public void testStructConfiguration() {
        // Position 0 is min and position 1 is max, as the assertions below check.
        int[] ctorArgs = {40, 450};
        commandSender.executeCommand(subsystemName+"/structChild", "change", "minMax", ctorArgs);
        System.out.println(" state of child " + structModule);
        Assert.assertEquals(" min value : ", 40, structModule.getMin());
        Assert.assertEquals(" max value : ", 450, structModule.getMax());
    }
    
    @Test
    public void testStructPredicateConfiguration() {
        int[] smallList = {13, 41};
        int[] failList = {9, 200};
        commandSender.executeCommand(subsystemName+"/structChild2", "change", "minMax", smallList);
        System.out.println(" state of child " + structModule2);
        Assert.assertEquals(" min value : ", 13, structModule2.getMin());
        Assert.assertEquals(" max value : ", 41, structModule2.getMax());
        // min 9 with max 200 must be refused with IllegalArgumentException.
        commandSender.executeCommand(IllegalArgumentException.class, subsystemName+"/structChild2", "change", "minMax", failList);
    }
}
