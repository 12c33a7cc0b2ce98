/*
 * Boots the configurationA subsystem per test and drives the withBulkSetting module through staged
 * changes and commits. After each step it checks the field values, the pending-change map and the
 * subsystem ConfigurationState. The steps form one order-dependent scenario: a commit that fails
 * validation, a valid commit, then a failure inside setBulkParameter.
 */
package org.galvirio.ccs.config;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.bus.states.ConfigurationState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.startup.BootUtils;
import org.galvirio.ccs.startup.NodeModularSubsystem;

/**
 * test multiple configuration changes on one module, and test the
 * commitBulkChange action.
 */
public class ConfigurationBulkChangesTest extends CcsTestCaseTemplate {

    private static NodeModularSubsystem s;
    private static BulkChangeConfigurable withBulkSetting;

    @Before
    public void initAgents() throws Exception {
        s = BootUtils.getSubsystemFromFile("configurationA");
        s.start();
        withBulkSetting = (BulkChangeConfigurable) s.getLookup().getComponentByName("withBulkSetting");
    }

    @After
    public void shutdownAgents() throws Exception {
        s.shutdown();
        LocalConfigurationProxy.setWriterProvider(null);
    }

    /**
     * Test submitting and committing bulk changes, including failing commits
     */
    @Test
    public void testBulkChange() throws Exception {
        withBulkSetting.submitChange("min", 12);
        // Min 12 above max 7 makes validateBulkChange throw, so this commit fails.
        withBulkSetting.submitChange("max", 7);
        withBulkSetting.submitChange("value", 3.75);
        try {
            s.commitBulkChange();
            Assert.fail();
        } catch (Exception ex) {
            // After a validation failure, all three submitted changes are still pending.
            Assert.assertEquals(3, withBulkSetting.getSubmittedChanges().size());
        }
        // check that the parameters are unchanged.
        Assert.assertEquals(0, withBulkSetting.getMin());
        // Because the commit failed, min, max and value keep their boot values of 0, 10 and 3.14,
        // and the state stays CONFIGURED.
        Assert.assertEquals(10, withBulkSetting.getMax());
        Assert.assertEquals(3.14, withBulkSetting.getValue(), 0.0);
        Assert.assertEquals(ConfigurationState.CONFIGURED, s.getState(ConfigurationState.class));
        // change values to make them valid
        withBulkSetting.submitChange("min", 7);
        withBulkSetting.submitChange("max", 12);
        withBulkSetting.submitChange("value", 3.75);
        s.commitBulkChange();
        Assert.assertEquals(7, withBulkSetting.getMin());
        Assert.assertEquals(12, withBulkSetting.getMax());
        Assert.assertEquals(3.75, withBulkSetting.getValue(), 0.0);
        // A successful commit marks the configuration DIRTY and empties the pending map.
        Assert.assertEquals(ConfigurationState.DIRTY, s.getState(ConfigurationState.class));
        Assert.assertEquals(0, withBulkSetting.getSubmittedChanges().size());
        withBulkSetting.submitChange("min", 11);
        // The direct change applies max 13 at once and is not added to the pending map, which
        // leaves only min pending.
        withBulkSetting.change("max", 13);
        // check the map has the expected size;
        Assert.assertEquals(1, withBulkSetting.getSubmittedChanges().size());
        // submit a correct change to value.
        withBulkSetting.submitChange("max", 101);
        // This batch holds min 11, max 101 and value 5.67. Min 11 against max 101 passes
        // validateBulkChange, but setBulkParameter throws on a max above 100 before it writes any
        // field.
        withBulkSetting.submitChange("value", 5.67);
        try {
            s.commitBulkChange();
            Assert.fail();
        } catch (Exception ex) {
            // Unlike the validation failure, this failure clears the pending map.
            Assert.assertEquals(0, withBulkSetting.getSubmittedChanges().size());
        }
        // check the old values 
        Assert.assertEquals(7, withBulkSetting.getMin());
        Assert.assertEquals(13, withBulkSetting.getMax());
        Assert.assertEquals(3.75, withBulkSetting.getValue(), 0.0);
        // Min stays 7, max keeps 13 and value keeps 3.75, while the state drops to UNCONFIGURED.
        Assert.assertEquals(ConfigurationState.UNCONFIGURED, s.getState(ConfigurationState.class));

    }

}
