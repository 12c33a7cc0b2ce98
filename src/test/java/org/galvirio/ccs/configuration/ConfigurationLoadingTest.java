/*
 * Runs a fixed sequence of load, change, save and restart commands against two subsystem
 * descriptions. The check after restart expects the restarted subsystem to read back values saved
 * in its first run. After each step the test reads the saved property sets from a
 * TestWriterProvider and the live values through getConfValues. In the expected data, any
 * parameter saved with value 0 is absent from its set. Saving with no name writes to the
 * configuration loaded or saved last, while loading with no name returns to the default set.
 */
package org.galvirio.ccs.configuration;

import java.io.IOException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapTestUtils;
import org.galvirio.ccs.config.utilities.ConfigUtils;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;
import org.galvirio.ccs.testutils.CommandSender;

/**
 Test for configuration loading (and saving) operations
*/
public class ConfigurationLoadingTest {
    private static CommandSender commandSender;

    @BeforeClass
    public static void init() throws IOException {
        // Bootstrap is initialised first, then the properties are set before the CommandSender is
        // created.
        BootstrapTestUtils.initializeBootstrap(ConfigurationLoadingTest.class);
        System.setProperty("org.galvirio.ccs.resource.path", "org/galvirio/ccs/configuration/");
        System.setProperty("org.galvirio.ccs.transport", "mock:single");
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("org.galvirio.ccs.testcontext", "true");
        // Enabled here and reset in shutdown, as are test context and engineering mode.
        System.setProperty("org.galvirio.ccs.sharedJVM", "true");
        System.setProperty("org.galvirio.ccs.startInEngineeringMode", "true");
        commandSender = new CommandSender();
    }
    
    @Test 
    /** test the complete operation sequence (load, save repeatedly...) on 'configurationC.groo' 
 and 'simulation' with tested assertions at each step. */
    public void testConfigurationOperationSequence() throws Exception {
        
        // Each call boots and shuts down its own subsystem and uses its own TestWriterProvider.
        testProcedure1("configurationC.groo");
        testProcedure1("simulation");
    }
    
    public void testProcedure1(String descPath) throws Exception {
        
        TestWriterProvider writerProvider = new TestWriterProvider();
        // The writer provider is handed to the boot object so the subsystem's saves go to it.
        Subsystem subsystem = new BootUtils.LocalBootObject(descPath, null, null, writerProvider).getSubsystem();
        NodeModularSubsystem s = (NodeModularSubsystem)subsystem;
        s.start();
        Thread.sleep(5000);
        String subName = s.getName();
        commandSender.executeCommand(subName, "loadConfiguration");
        commandSender.executeCommand(subName, "change", "confVal0", "0");
        commandSender.executeCommand(subName, "change", "confVal1", "1");
        commandSender.executeCommand(subName, "change", "confVal2", "2");
        commandSender.executeCommand(subName, "saveConfiguration");
        //default context 
        Properties props = writerProvider.getConfigurationProperties(ConfigUtils.baseNameFromNames(s.getName(),"",s.getTag()));
        // Two entries: confVal0, set to 0, is absent even though it was changed.
        Assert.assertEquals("default properties file size : ",2,props.size());
        Assert.assertEquals("confVal1 : ","1",props.getProperty("main//confVal1"));
        Assert.assertEquals("confVal2 : ","2",props.getProperty("main//confVal2"));
        // getConfValues returns the int[] built by SimpleConfigurableModule, read here through the
        // command path.
        int[] configValues = (int[]) commandSender.executeCommand(subName, "getConfValues");
        int[] expected = {0, 1, 2};
        Assert.assertArrayEquals(expected, configValues);
        s.shutdown();
        Thread.sleep(5000);
        
        // The same writerProvider is reused, so the restarted subsystem can read the default set
        // saved above; the 0, 1, 2 check below depends on it.
        subsystem = new BootUtils.LocalBootObject(descPath, null, null, writerProvider).getSubsystem();
        s = (NodeModularSubsystem)subsystem;
        s.start();
        Thread.sleep(5000);
        configValues = (int[]) commandSender.executeCommand(subName, "getConfValues");
        expected = new int[] {0, 1, 2};
        Assert.assertArrayEquals(expected, configValues);
        commandSender.executeCommand(subName, "change", "confVal0", "3");
        commandSender.executeCommand(subName, "saveConfiguration", "312");
        //312 context 
        props = writerProvider.getConfigurationProperties(ConfigUtils.baseNameFromNames(s.getName(), "312",s.getTag()));
        // All three values are non-zero here, so the 312 set holds three entries.
        Assert.assertEquals("312 properties file size : ",3,props.size());
        Assert.assertEquals("confVal0 : ","3",props.getProperty("main//confVal0"));
        Assert.assertEquals("confVal1 : ","1",props.getProperty("main//confVal1"));
        Assert.assertEquals("confVal2 : ","2",props.getProperty("main//confVal2"));
        configValues = (int[]) commandSender.executeCommand(subName, "getConfValues");
        Assert.assertArrayEquals(new int[] {3, 1, 2}, configValues);
        commandSender.executeCommand(subName, "change", "confVal2", "0");
        commandSender.executeCommand(subName, "saveConfiguration", "310");
        //310 context 
        props = writerProvider.getConfigurationProperties(ConfigUtils.baseNameFromNames(s.getName(), "310", s.getTag()));
        // confVal2 is now 0 and is absent, leaving two entries.
        Assert.assertEquals("310 properties file size : ", 2, props.size());
        Assert.assertEquals("confVal0 : ", "3", props.getProperty("main//confVal0"));
        Assert.assertEquals("confVal1 : ", "1", props.getProperty("main//confVal1"));
        configValues = (int[]) commandSender.executeCommand(subName, "getConfValues");
        expected = new int[] {3, 1, 0};
        Assert.assertArrayEquals(expected, configValues);
        commandSender.executeCommand(subName, "change", "confVal0", "7");
        // No name given: the save goes to the last-used set 310, which now holds confVal0 7.
        commandSender.executeCommand(subName, "saveConfiguration");
        
        props = writerProvider.getConfigurationProperties(ConfigUtils.baseNameFromNames(s.getName(), "310", s.getTag()));
        Assert.assertEquals("310 properties file size : ", 2, props.size());
        Assert.assertEquals("confVal0 : ", "7", props.getProperty("main//confVal0"));
        Assert.assertEquals("confVal1 : ", "1", props.getProperty("main//confVal1"));
        configValues = (int[]) commandSender.executeCommand(subName, "getConfValues");
        expected = new int[] {7, 1, 0};
        Assert.assertArrayEquals(expected, configValues);
        commandSender.executeCommand(subName, "change", "confVal0", "0");
        commandSender.executeCommand(subName, "change", "confVal1", "4");
        commandSender.executeCommand(subName, "change", "confVal2", "2");
        commandSender.executeCommand(subName, "saveConfiguration", "042");
        
        props = writerProvider.getConfigurationProperties(ConfigUtils.baseNameFromNames(s.getName(), "042", s.getTag()));
        Assert.assertEquals("042 properties file size : ", 2, props.size());
        Assert.assertEquals("confVal1 : ", "4", props.getProperty("main//confVal1"));
        Assert.assertEquals("confVal2 : ", "2", props.getProperty("main//confVal2"));
        configValues = (int[]) commandSender.executeCommand(subName, "getConfValues");
        expected = new int[] {0, 4, 2};
        Assert.assertArrayEquals(expected, configValues);
        // Loading 310 replaces the live 0, 4, 2 with 7, 1, 0.
        commandSender.executeCommand(subName, "loadConfiguration", "310");
        configValues = (int[]) commandSender.executeCommand(subName, "getConfValues");
        expected = new int[] {7, 1, 0};
        Assert.assertArrayEquals(expected, configValues);
        // Loading with no name restores the default 0, 1, 2, not the last-loaded 310.
        commandSender.executeCommand(subName, "loadConfiguration");
        configValues = (int[]) commandSender.executeCommand(subName, "getConfValues");
        expected = new int[] {0, 1, 2};
        Assert.assertArrayEquals(expected, configValues);
        commandSender.executeCommand(subName, "change", "confVal0", "1");
        commandSender.executeCommand(subName, "change", "confVal1", "2");
        // Unsaved changes to 1 and 2 are discarded by reloading the default set.
        commandSender.executeCommand(subName, "loadConfiguration");
        configValues = (int[]) commandSender.executeCommand(subName, "getConfValues");
        expected = new int[] {0, 1, 2};
        Assert.assertArrayEquals(expected, configValues);
        
        s.shutdown();
        Thread.sleep(2000);
    }
    
    @AfterClass
    public static void shutdown() throws Exception {
        commandSender.shutdown();
        Thread.sleep(5000);
        System.setProperty("org.galvirio.ccs.startInEngineeringMode", "false");
        System.setProperty("org.galvirio.ccs.testcontext", "false");
        System.setProperty("org.galvirio.ccs.sharedJVM", "false");
    }
}
