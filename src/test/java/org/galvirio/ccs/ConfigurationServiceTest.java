/*
 * Boots the demo subsystem fresh before each test, waits for its operational phase, and checks
 * configuration changes by reading the current values back as text. Refused single changes and a
 * refused bulk commit must leave the values and the configured state alone. Accepted changes mark
 * the subsystem dirty until they are saved under a tag, and tags can be loaded back alone or
 * joined.
 */
package org.galvirio.ccs;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.bus.states.ConfigurationState;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;

/** The rules of the configuration service, on the demo subsystem's configurable component. */
public class ConfigurationServiceTest extends CcsTestCaseTemplate {

    private Subsystem demo;
    private ConfigurationService config;

    @Before
    public void boot() throws Exception {
        demo = BootUtils.getSubsystemFromFile("DemoConfigurableSubsystem");
        demo.startAgent();
        // Taking the service only after the operational phase keeps the tests from racing the
        // subsystem's start; the wait is bounded at 10 seconds.
        demo.getAgentService(AgentStateService.class).waitForStatePredicate(s -> s.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS);
        config = demo.getConfigurationService();
    }

    @After
    public void stop() {
        demo.shutdownAgent();
    }

    private String value(String name) {
        // Values come back as the stored text keyed by parameter name, so assertions compare
        // strings such as "1" and "8".
        return config.getConfigurationInfo().getCurrentValuesFor("configurable").get(name);
    }

    @Test
    public void refusedChangesLeaveTheValues() {
        Assert.assertThrows(IllegalArgumentException.class, () -> config.change("configurable", "min", "11"));
        Assert.assertThrows(IllegalArgumentException.class, () -> config.change("configurable", "info", "other"));
        config.submitChange("configurable", "min", "7");
        config.submitChange("configurable", "max", "6");
        // Min 7 alone fits under max 8, and max 6 alone fits over min 1, yet together min exceeds
        // max, so the commit is refused and both values stay at 1 and 8.
        Assert.assertThrows(IllegalArgumentException.class, () -> config.commitBulkChange());
        Assert.assertEquals("1", value("min"));
        Assert.assertEquals("8", value("max"));
        Assert.assertTrue(demo.isInState(ConfigurationState.CONFIGURED));
    }

    @Test
    public void bulkChangeThenSaveAndLoad() {
        config.submitChange("configurable", "max", "9");
        config.submitChange("configurable", "currentParms", "[c:3]");
        config.commitBulkChange();
        Assert.assertEquals("9", value("max"));
        // The map value [c:3] is merged into the existing a and b entries rather than replacing
        // them.
        Assert.assertEquals("[a:1,b:2,c:3]", value("currentParms"));
        Assert.assertTrue(demo.isInState(ConfigurationState.DIRTY));
        config.saveChangesForCategoriesAs(":saved");
        Assert.assertTrue(demo.isInState(ConfigurationState.CONFIGURED));
        config.change("configurable", "max", "4");
        config.loadCategories(":saved");
        Assert.assertEquals("9", value("max"));
        Assert.assertTrue(demo.isInState(ConfigurationState.CONFIGURED));
        Assert.assertThrows(IllegalArgumentException.class, () -> config.loadCategories(":absent"));
    }

    @Test
    public void saveUnderJoinedTagsLoadsBack() {
        config.saveChangesForCategoriesAs(":one");
        config.saveChangesForCategoriesAs(":two");
        // The joined tag one|two loads both saved tags in one call.
        config.loadCategories(":one|two");
        config.change("configurable", "max", "9");
        config.saveAllChanges();
        config.loadCategories(":one|two");
        Assert.assertEquals("9", value("max"));
    }
}
