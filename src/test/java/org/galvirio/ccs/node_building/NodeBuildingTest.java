/*
 * Tests that booting node subsystems from configuration names gives the expected component trees
 * and parameter values, with or without extra property sets. Each test calls BootUtils to build a
 * NodeModularSubsystem and then reads components back from its lookup by name. Property sets are
 * first written through the in-memory writer provider under a set name ("ok" or "fail"), and that
 * name is then passed as the second argument when booting.
 */
package org.galvirio.ccs.node_building;

import java.io.PrintWriter;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.config.InMemoryWriterProvider;
import org.galvirio.ccs.framework.Configurable;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;

public class NodeBuildingTest extends CcsTestCaseTemplate {

    private static final String simpleParmsAPath = "nodeSimpleParmsA";
    private static final String mapParmsAPath = "mapParmsA";
    
    /**
     * Runs before every test, so each test writes its properties into a newly created provider.
     */
    @Before
    public void initTest() {
        InMemoryWriterProvider.newInstance();
    }
    
    @Test
    public void testSimpleParmsDirectBuild() throws Exception {

        // Build directly from the configuration file
        NodeModularSubsystem s = (NodeModularSubsystem) BootUtils.getSubsystemFromFile(simpleParmsAPath);

        // Check that the Module components are attached to the main module which is what is stored in the lookup.
        Module mainModule = (Module) s.getLookup().getComponentByName("main");
        // Every child must equal the main module itself; an empty child map passes without any
        // check.
        Map<String, Module> modules = mainModule.getChildren(Module.class);
        for (Map.Entry<String, Module> entry : modules.entrySet()) {
            Module m = entry.getValue();
            Assert.assertEquals("main module and " + m + " child should be equal", mainModule, m);
        }
        // Check the Configurable components... same that user provided on top is the only one attached to the lookup
        Configurable topConfigurable = (Configurable) s.getLookup().getComponentByName("cfTop");
        // The same rule applies to Configurable children of the cfTop component.
        Map<String, Configurable> configurables = topConfigurable.getChildren(Configurable.class);
        for (Map.Entry<String, Configurable> entry : configurables.entrySet()) {
            Configurable c = entry.getValue();
            Assert.assertEquals("top configurable and " + c + " child should be equal", topConfigurable, c);
        }

    }
   
    @Test
    public void testMapParmsDirectBuild() throws Exception {

        // Build directly from the configuration file
        NodeModularSubsystem s = (NodeModularSubsystem) BootUtils.getSubsystemFromFile(mapParmsAPath);
        ModuleWithMapParms mainModule = (ModuleWithMapParms) s.getLookup().getComponentByName("main");
        
        // Both values are compared against 0L, so a parameter that was never applied fails here.
        Assert.assertNotEquals("min should be set " + mainModule.min, 0L, mainModule.min);
        Assert.assertNotEquals("max should be set " + mainModule.max, 0L, mainModule.max);
    }
      
    @Test
    public void testMapParmsPropsOKDirect() throws Exception {

        // build the property files
        PrintWriter printWriter = InMemoryWriterProvider.getInstance().getPrintWriter("ok", mapParmsAPath, "");
        // Each line has the form component//parameter=value; here the value is a map written as
        // [key:value,...].
        printWriter.println("main//minMax=[min:11,max:99]");
        printWriter.println("mapChild//minMax=[min:11,max:99]");
        // The writer is flushed and closed before booting so that the lines can be read back.
        printWriter.flush();
        printWriter.close();        
        
        // Build directly from the configuration file
        BootUtils.getSubsystemFromFile(mapParmsAPath, "ok");
    }
    
    @Test
    public void testMapParmsPropsFailDirect() throws Exception {

        // build the property files
        PrintWriter printWriter = InMemoryWriterProvider.getInstance().getPrintWriter("fail", simpleParmsAPath, "");
        printWriter.println("main//anInt=207");
        printWriter.flush();
        printWriter.close();
        
        // Build directly from the configuration file
        try {
            // Assert.fail throws an AssertionError, which is not an Exception, so the catch below
            // cannot hide a boot that succeeds.
            BootUtils.getSubsystemFromFile(mapParmsAPath, "fail");
            Assert.fail("configuration loading should fail");
        } catch (Exception ex) {
            Assert.assertTrue("Exception thrown : " + ex, ex instanceof IllegalArgumentException);
        }
    }
    
}
