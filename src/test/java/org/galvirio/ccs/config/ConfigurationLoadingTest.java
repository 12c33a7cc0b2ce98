package org.galvirio.ccs.config;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.configuration.SimpleConfigurableModule;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;

/**
 * Tests ModularAgent configuration loading for both existing and non existing configuration files. 
 */
public class ConfigurationLoadingTest extends CcsTestCaseTemplate {

    private static final String descPath = "configLoading";
    private WriterProvider writerProvider;
    
    @Before
    public void init() throws IOException {
        writerProvider = LocalConfigurationProxy.getWriterProvider();
    }
    
    @After
    public void tearDown() {
        LocalConfigurationProxy.setWriterProvider(null);
    }
    
    @Test
    public void testConfigurationOperationSequence() throws Exception {
        NodeModularSubsystem s = BootUtils.getSubsystemFromFile(descPath);
        
        // main module is used to test configuration operations
        SimpleConfigurableModule main = (SimpleConfigurableModule) s.getLookup().getComponentByName("main");
        
        s.start();
        s.waitFor(state -> state.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS);
        // An empty category array loads the default configuration.
        s.loadConfiguration(new String[0]);
        
        // modify the configuration values
        main.change("confVal0", "0");
        main.change("confVal1", "1");
        main.change("confVal2", "2");

        int[] configValues = main.getConfValues();
        Assert.assertArrayEquals(new int[]{0, 1, 2}, configValues);
        
        // save changes and check the default properties
        s.saveAllChanges();
        Properties props = writerProvider.getConfigurationProperties("", s.getTag(), "");
        // The default save holds two entries; confVal0, at 0, is not written. Every later save in
        // this test also leaves out parameters whose value is 0.
        Assert.assertEquals("default properties file size : ", 2, props.size());
        Assert.assertEquals("confVal1 : ", "1", props.getProperty("main//confVal1"));
        Assert.assertEquals("confVal2 : ", "2", props.getProperty("main//confVal2"));
        
        s.shutdown();

        // restart agent and check that configuration is ok
        s = BootUtils.getSubsystemFromFile(descPath);
        main = (SimpleConfigurableModule) s.getLookup().getComponentByName("main");        
        s.start();
        // Short fixed pause after start before reading the values.
        Thread.sleep(200);
        configValues = main.getConfValues();
        Assert.assertArrayEquals(new int[]{0, 1, 2}, configValues);
        
        // change main module parameters values
        // confVal1 remains unchanged
        main.change("confVal0", 3);
             
        // save changes and check properties file. 
        s.saveChangesForCategoriesAs(new String[]{"312"});
        props = writerProvider.getConfigurationProperties("312", s.getTag(), "");
        Assert.assertEquals("312 properties file is : \n" + props, 3, props.size());
        Assert.assertEquals("confVal0 : ", "3", props.getProperty("main//confVal0"));
        Assert.assertEquals("confVal1 : ", "1", props.getProperty("main//confVal1"));
        Assert.assertEquals("confVal2 : ", "2", props.getProperty("main//confVal2"));               
        
        // A modification of the property values has been saved and I get the values :
        configValues = main.getConfValues();
        Assert.assertArrayEquals(new int[]{3, 1, 2}, configValues);
       
        // confVal2 == 0
        main.change("confVal2", 0);
        // Saved as "310" with confVal2 at 0, so only confVal0 and confVal1 are expected.
        s.saveChangesForCategoriesAs(new String[]{"310"});
        props = writerProvider.getConfigurationProperties("310", s.getTag(), "");
        
        // second creation of property on the same subsystem object (no restart !!)
        Assert.assertEquals("310 properties file size : ", 2, props.size());
        Assert.assertEquals("confVal0 : ", "3", props.getProperty("main//confVal0"));
        Assert.assertEquals("confVal1 : ", "1", props.getProperty("main//confVal1"));
        
        // check module configurable value (obtains through getConfValues command)
        configValues = main.getConfValues();
        Assert.assertArrayEquals(new int[]{3, 1, 0}, configValues);

        // third modification of property on the subsystem
        // confVal0 == 7
        main.change("confVal0", 7);
        // SaveAllChanges writes into "310", the set used last, so confVal0 becomes 7 there.
        s.saveAllChanges();
        props = writerProvider.getConfigurationProperties("310", s.getTag(), "");
        
        // third creation of 310 properties
        Assert.assertEquals("310 properties file size : ", 2, props.size());
        Assert.assertEquals("confVal0 : ", "7", props.getProperty("main//confVal0"));
        Assert.assertEquals("confVal1 : ", "1", props.getProperty("main//confVal1"));
        // check module configurable value (obtains through getConfValues command)
        configValues = main.getConfValues();
        Assert.assertArrayEquals(new int[]{7, 1, 0}, configValues);

        // all 3 parameters change
        main.change("confVal0", 0);
        main.change("confVal1", 4);
        main.change("confVal2", 2);
        // fourth creation of a properties file with different values than first trial
        s.saveChangesForCategoriesAs(new String[]{"042"});
        props = writerProvider.getConfigurationProperties("042", s.getTag(), "");
        Assert.assertEquals("042 properties file size : ", 2, props.size());
        Assert.assertEquals("confVal1 : ", "4", props.getProperty("main//confVal1"));
        Assert.assertEquals("confVal2 : ", "2", props.getProperty("main//confVal2"));
        configValues = main.getConfValues();
        Assert.assertArrayEquals(new int[]{0, 4, 2}, configValues);
        
        // => return to set number 2
        s.loadConfiguration(new String[]{"310"});
        configValues = main.getConfValues();
        Assert.assertArrayEquals(new int[]{7, 1, 0}, configValues);
        
        // => return to set number 1
        s.loadConfiguration(new String[0]);
        configValues = main.getConfValues();
        Assert.assertArrayEquals(new int[]{0, 1, 2}, configValues);
             
        // => return to set number 1 after unsaved changes
        main.change("confVal0", 1);
        main.change("confVal1", 2);
        // Loading discards unsaved changes: 1 and 2 for confVal0 and confVal1 are dropped.
        s.loadConfiguration(new String[0]);
        configValues = main.getConfValues();
        Assert.assertArrayEquals(new int[]{0, 1, 2}, configValues);
        
        s.shutdown();  
    }   
}
