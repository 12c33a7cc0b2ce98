/*
 * Boots the configurationA subsystem before each test and resolves its main and son modules. The
 * tests exercise configuration from inside the subsystem: direct changes through change, and
 * staged changes through submitChange followed by commitBulkChange. They also save changes under a
 * category and read them back through the writer provider taken from LocalConfigurationProxy.
 * After each test the subsystem is shut down and the provider is reset to null.
 */
package org.galvirio.ccs.config;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.configuration.ConfigureMe;
import org.galvirio.ccs.framework.BulkSettingException;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;

/**
 * Testing configuration changes and saving, made from the subsystem itself.
 */
public class ConfigurationATest extends CcsTestCaseTemplate {

    private static final double doubleVal = 7.65;
    /**
     * The value expected back for son//value, matching the last change made to value before
     * saving.
     */
    private static final double newVal = 10;
    private static NodeModularSubsystem s;
    private static ConfigureMe mainModule; // see descriptor for details
    private static ConfigureMe childModule;
    private WriterProvider writerProvider;

    @Before
    public void initAgents() throws Exception {
        // The provider is captured before the subsystem boots, and it is the one later queried for
        // saved properties.
        writerProvider = LocalConfigurationProxy.getWriterProvider();
        s = BootUtils.getSubsystemFromFile("configurationA");
        s.start();
        childModule = (ConfigureMe) s.getLookup().getComponentByName("son");
        mainModule = (ConfigureMe) s.getLookup().getComponentByName("main");
    }

    @After
    public void shutdownAgents() throws Exception {
        s.shutdown();
        LocalConfigurationProxy.setWriterProvider(null);
    }

    /**
     * Test static parameter modification (only and only through
     * ConfigurationParameterChanger and from a subsystem context).
     */
    @Test
    public void testStaticParameterModification() throws Exception {
        // The test first waits up to ten seconds for the OPERATIONAL phase and fails if that phase
        // is not reached.
        boolean operationlState = s.waitFor(state -> state.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS);
        Assert.assertTrue(operationlState);
        mainModule.change("info", "newValue");
        childModule.change("info", "newValue");
        Assert.assertEquals("child value : ", "newValue", childModule.getInfo());
    }

    /**
     * Test configuration with range constraint check (through
     * ConfigurationParameterChanger annotation)
     */
    @Test
    public void testConstraintRangeCheck() throws Exception {
        // check correct event
        try {
            // 4000 is expected to lie outside max's allowed range, so the direct change is
            // rejected.
            childModule.change("max", 4000);
            Assert.fail();
        } catch (BulkSettingException e) {
            // OK
        }
    }

    /**
     * Test user defined validation of bulk changes.
     */
    @Test
    public void testUserDefinedConfigMethod() {
        // check correct event
        try {
            // Min -1 with max 0 is refused at commit with an IllegalArgumentException, unlike the
            // next case, which fails with a BulkSettingException.
            childModule.submitChange("min", -1);
            childModule.submitChange("max", 0);
            s.commitBulkChange();
            Assert.fail();
        } catch (IllegalArgumentException e) {
            // OK: expected exception thrown by the commit
        }
        // check correct event
        try {
            childModule.submitChange("min", 0);
            // Max 5000 is rejected at commit, while 1500 below is accepted, so the limit lies
            // between those two values.
            childModule.submitChange("max", 5000);
            s.commitBulkChange();
            Assert.fail();
        } catch (BulkSettingException e) {
            //OK
        }
        // The two earlier failed commits must not prevent this valid pair from being applied.
        childModule.submitChange("min", 20);
        childModule.submitChange("max", 1500);
        s.commitBulkChange();
        // check that the injected parameter value has worked.
        Assert.assertEquals("min : ", 20, childModule.getMin());
        Assert.assertEquals("max : ", 1500, childModule.getMax());
    }

    /**
     * Test modifying and saving configurable parameters of a module
     */
    @Test
    public void testSaveConfigurationA() throws Exception {
        // Value is changed twice; only the final 10.0 is expected in the saved properties.
        childModule.change("value", 7.65);
        childModule.change("info", "newValue");
        childModule.change("value", 10.0);
        childModule.submitChange("min", 20);
        childModule.submitChange("max", 1500);
        s.commitBulkChange();
        // The changes are saved under the configurationA category and then read back using the
        // same name and the subsystem tag.
        s.saveChangesForCategoriesAs(new String[]{"configurationA"});
        Properties properties = writerProvider.getConfigurationProperties("configurationA", s.getTag(), "");
        String propValue = properties.getProperty("son//value");
        String maxValue = properties.getProperty("son//max");
        Assert.assertEquals("son//value : ", newVal, Double.parseDouble(propValue), 0.0);
        Assert.assertEquals("son//max : ", 1500, Integer.parseInt(maxValue));
        Assert.assertEquals("modification size : " + properties.toString(), 4, properties.size());
    }
}
