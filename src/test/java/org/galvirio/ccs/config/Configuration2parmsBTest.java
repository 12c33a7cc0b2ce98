/*
 * Boots a subsystem from the mapParmsA descriptor before each test, looks up two map-parameter
 * modules by name, and shuts the subsystem down afterward. The tests change the minMax map
 * parameter directly on the modules and then check the resulting min and max. A change is given
 * either as a Java map or as a bracketed string.
 */
package org.galvirio.ccs.config;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.framework.BulkSettingException;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.node_building.ModuleWithMapParms;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;

/**
 * Testing changes of map configuration parameters from the subsystem itself.
 */
public class Configuration2parmsBTest extends CcsTestCaseTemplate {

    private static NodeModularSubsystem s = null;
    private static ModuleWithMapParms mainModule = null;
    private static ModuleWithMapParms mapChild = null;

    @Before
    public void initAgents() throws Exception {
        s = BootUtils.getSubsystemFromFile("mapParmsA");

        // Components are looked up before start, and the one-second sleep after start gives
        // startup time to proceed before any change is made.
        mainModule = (ModuleWithMapParms) s.getLookup().getComponentByName("main");
        mapChild = (ModuleWithMapParms) s.getLookup().getComponentByName("mapChild");
        s.start();
        Thread.sleep(1000);
    }

    @After
    public void shutdownAgents() throws Exception {
        try {
            s.shutdown();
        } catch (Exception ex) {
            // A shutdown exception becomes a test failure whose message carries the exception
            // text.
            Assert.assertTrue("Exception thrown at shutdown : " + ex, false);
        }
    }

    /**
     * Test configuration of a map parameter of a module through the change
     * method.
     */
    @Test
    public void testMapConfiguration() throws Exception {
        Map<String, Integer> map = new HashMap<>();
        map.put("min", 20);
        map.put("max", 97);
        mainModule.change("minMax", map);
        Assert.assertEquals("Main min value : ", 20, mainModule.getMin());
        Assert.assertEquals("Main max value : ", 97, mainModule.getMax());
    }

    /**
     * Test configuration of a module by injection and verification of map
     * predicates.
     */
    @Test
    public void testMapPredicateConfiguration() throws Exception {
        Map<String, Integer> smallMap = new HashMap<>();
        smallMap.put("min", 12);
        smallMap.put("max", 42);
        mapChild.change("minMax", smallMap);
        System.out.println(" state of MapChild " + mapChild);
        Assert.assertEquals("mapChild min value : ", 12, mapChild.getMin());
        Assert.assertEquals("mapChild max value : ", 42, mapChild.getMax());
        // invalid values in the parameter value map must be rejected
        Map<String, Integer> failMap = new HashMap<>();
        failMap.put("min", 9);
        // Max 200 is expected to break mapChild's constraints, and the change must be rejected as
        // a BulkSettingException.
        failMap.put("max", 200);
        try {
            mapChild.change("minMax", failMap);
            Assert.fail("InvocationTargetException expected");
        } catch (BulkSettingException e) {
            // OK
        }
        // Check injection of correct values, after failed attempt.
        mapChild.change("minMax", "[min:13,max:41]");
        // The bracketed string form applied just above uses the same keys as the map; success here
        // shows the rejected attempt left the parameter usable.
        Assert.assertEquals("mapChild min value : ", 13, mapChild.getMin());
        Assert.assertEquals("mapChild max value : ", 41, mapChild.getMax());

    }
}
