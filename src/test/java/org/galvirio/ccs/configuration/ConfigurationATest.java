/*
 * Boots the configurationA subsystem and keeps its ConfigureMe module named son. It then checks
 * which configuration changes are accepted or refused. Setup first shows that a change is rejected
 * before newConfigurationContext and accepted after it. The tests then cover constraint checks,
 * parameters without a setter, the setMinMax command and saving. All tests share one subsystem
 * whose changes persist, and the save test checks the stored properties through a
 * TestWriterProvider.
 */
package org.galvirio.ccs.configuration;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.bus.CommandRejectedException;
import org.galvirio.ccs.config.LocalConfigurationProxy;
import org.galvirio.ccs.config.utilities.ConfigUtils;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;
import org.galvirio.ccs.testutils.CommandSender;

public class ConfigurationATest {

    /**
     * 7.65 is used in setup and the save test; newVal 10.0 is the value last applied to son before
     * saving.
     */
    private static double doubleVal = 7.65;
    private static double newVal = 10.;

    private static CommandSender commandSender;
    private static LocalConfigurationProxy confProxy;
    private static TestWriterProvider writerProvider;
    private static NodeModularSubsystem s;
    private final static String subsystemName = "configurationA";

    private static ConfigureMe childModule;

    @BeforeClass
    public static void initAgents() throws Exception {
  
        System.setProperty("org.galvirio.ccs.transport", "mock:single");
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("org.galvirio.ccs.testcontext", "true");
        commandSender = new CommandSender();

        try {
            s = (NodeModularSubsystem) BootUtils.getSubsystemFromFile("org/galvirio/ccs/configuration/configurationA.groo");
            s.start();
            childModule = (ConfigureMe) s.getLookup().getComponentByName("son");
        } catch (Exception ex) {
            Assert.assertTrue("Exception thrown at subsystem startup : " + ex, false);
            return;
        }
        // Waits for startup before the first command.
        Thread.sleep(5000);

        // Before newConfigurationContext, a change sent to the subsystem must fail with
        // CommandRejectedException.
        commandSender.executeCommand(CommandRejectedException.class, subsystemName, "change", "value", doubleVal);

        commandSender.executeCommand(subsystemName, "newConfigurationContext");
        // After the context is opened, the same value sent to son is applied, as the assertion
        // below confirms.
        commandSender.executeCommand(subsystemName + "/son", "change", "value", doubleVal);

        Assert.assertEquals("child value : ", doubleVal, childModule.getValue(), 0.0);
    }

    @AfterClass
    public static void shutdownAgents() throws Exception {
        try {
            s.shutdown();
        } catch (Exception ex) {
            Assert.assertTrue("Exception thrown : " + ex, false);
        }
        commandSender.shutdown();
        Thread.sleep(5000);
        System.setProperty("org.galvirio.ccs.testcontext","false");
        System.setProperty("org.galvirio.ccs.sharedJVM", "false");
    }

    @Test
    public void testStaticParameterModification() {
        // static out of context
        commandSender.executeCommand(IllegalStateException.class, subsystemName, "change", "info", "newValue");
        // The same change addressed to son succeeds and is visible through getInfo.
        commandSender.executeCommand(subsystemName + "/son", "change", "info", "newValue");
        Assert.assertEquals("child value : ", "newValue", childModule.getInfo());

    }

    @Test
    public void testConstraintControllerCheck() {
        // controller check : a too small value is rejected
        commandSender.executeCommand(subsystemName + "/son", "change", "value", 10.);
        Assert.assertEquals("child value : ", 10., childModule.getValue(), 0.0);
        // 10.0 is accepted, while 1.0 is refused with IllegalArgumentException.
        commandSender.executeCommand(IllegalArgumentException.class, subsystemName + "/son", "change", "value", 1.);

    }

    @Test
    public void testConstraintPredicateCheck() {
        // predicate check : a too small value is rejected
        commandSender.executeCommand(subsystemName + "/predicateSon", "change", "value", newVal);
        commandSender.executeCommand(IllegalArgumentException.class, subsystemName + "/predicateSon", "change", "value", 1.);
    }

    @Test
    public void testConstraintRangeCheck() {
        // range check : a too large max is rejected
        commandSender.executeCommand(IllegalArgumentException.class, subsystemName + "/son", "change", "max", 4000);
    }
    @Test
    public void testParameterNotConfigChanger() {
        // only @ConfigChanger methods can change configurable parameters
        commandSender.executeCommand(IllegalArgumentException.class, subsystemName + "/son", "change", "min", 1000);
    }
    
    @Test
    public void testUserDefinedConfigMethod(){
        // setMinMax is called as a command: min -1 is refused, max 5000 is refused, and 20 with
        // 1500 is stored.
        commandSender.executeCommand(IllegalArgumentException.class, subsystemName + "/son", "setMinMax", -1, 0);
        commandSender.executeCommand(IllegalArgumentException.class, subsystemName + "/son", "setMinMax", 0, 5000);
        commandSender.executeCommand(subsystemName + "/son", "setMinMax", 20, 1500);
        Assert.assertEquals("min : ", 20, childModule.getMin());
        Assert.assertEquals("max : ", 1500, childModule.getMax());
    }
    
    @Test
    public void testSaveConfigurationA() {
        confProxy = s.getConfigurationProxy();
        writerProvider = new TestWriterProvider();
        // The writer provider is installed before the changes, so saveConfiguration writes into it
        // and the test can read the result back.
        confProxy.setWriterProvider(writerProvider);
        commandSender.executeCommand(subsystemName + "/son", "change", "value", doubleVal);
        commandSender.executeCommand(subsystemName + "/son", "change", "info", "newValue");
        // value is set twice; only the last value, 10.0, is expected in the saved file.
        commandSender.executeCommand(subsystemName + "/son", "change", "value", 10.);
        commandSender.executeCommand(subsystemName + "/predicateSon", "change", "value", newVal);
        commandSender.executeCommand(subsystemName + "/son", "setMinMax", 20, 1500);

        commandSender.executeCommand(subsystemName, "saveConfiguration", subsystemName);

        // The name under which the save was written, built from subsystem name, configuration name
        // and tag plus ".properties".
        String configName = ConfigUtils.baseNameFromNames(s.getName(), subsystemName, s.getTag()) + ".properties";
        Properties properties = writerProvider.getConfigurationProperties(configName);
        String propValue = properties.getProperty("son//value");
        String maxValue = properties.getProperty("son//max");
               
        Assert.assertEquals("son//value : ", newVal, Double.parseDouble(propValue), 0.0);
        Assert.assertEquals("son//max : ", 1500, Integer.parseInt(maxValue));
        // Five entries: son value, info, min and max, plus predicateSon value, the distinct
        // parameters changed above.
        Assert.assertEquals("modification size : ", 5, properties.size());
    }
}
