/*
 * Boots a test subsystem, fetches its "average" channel component, and checks the channels and
 * weights it starts with. It then submits configuration changes through the configuration service.
 * Five bad channel-name and weight pairs must each be rejected at commit with a matching error
 * message. One good pair must be accepted and replace the channel set. All attempts share one
 * configuration environment and reuse the same two lists, so each case clears them first.
 */
package org.galvirio.ccs.subsystem.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.ComponentConfigurationEnvironment;
import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;
import org.testng.Assert;

public class TestConfiguredAverageChannel extends CcsTestCaseTemplate {

    @Test
    public void testDemoSubsystem() throws Exception {
        String pathName = "TestSubsystem";
        Subsystem s = BootUtils.getSubsystemFromFile(pathName);
        s.startAgent();
        // Waits up to ten seconds for the OPERATIONAL phase before the component is looked up and
        // inspected.
        s.getAgentService(AgentStateService.class)
                .waitForStatePredicate((state) -> state.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS);
        ConfiguredAverageChannel averageChannel = (ConfiguredAverageChannel) s.getComponentLookup()
                .getComponentByPath("average");
        Assert.assertNotNull(averageChannel);
        // The starting configuration pairs each channel with one weight, so both lists have the
        // same length and order.
        Assert.assertEquals(2, averageChannel.getChannels().size());
        Assert.assertEquals(2, averageChannel.getWeights().size());
        Assert.assertEquals("0/OtherDevice/CryoVac",
                averageChannel.getChannels().get(0).getPath());
        Assert.assertEquals("0/IonPumps/CIP2_I",
                averageChannel.getChannels().get(1).getPath());
        Assert.assertEquals(1.0, averageChannel.getWeights().get(0));
        Assert.assertEquals(2.0, averageChannel.getWeights().get(1));
        ConfigurationService configService = s.getAgentService(ConfigurationService.class);
        // Each case below submits both parameters and then commits. The commit is where validation
        // is expected to throw.
        ComponentConfigurationEnvironment config = configService.getComponentConfigurationEnvironment("average");
        List<String> chanNames = new ArrayList<>();
        List<Double> chanWeights = new ArrayList<>();
        // Tries to offer only chanNames
        chanNames.add(".*");
        try {
            config.submitChange("chanNames", chanNames);
            config.submitChange("chanWeights", chanWeights);
            config.commitSubmittedChangesForComponent();
            // Reaching this line means the commit was accepted. assertTrue(false) throws an
            // AssertionError, which is not a RuntimeException, so it escapes the catch and fails
            // the test.
            Assert.assertTrue(false);
        } catch (RuntimeException e) {
            // Passing the exception message as the assertion text shows the actual error when the
            // wording differs.
            Assert.assertTrue(e.getMessage().contains("chanWeights and chanNames do not have same size"), e.getMessage());
        }
        // Offers bad regexp
        chanNames.clear();
        // Java's regex syntax rejects this pattern because the leading brace starts a repetition
        // with nothing before it.
        chanNames.add("{\"user_id\" : [0-9]*}");
        chanWeights.clear();
        chanWeights.add(0.9);
        try {
            config.submitChange("chanNames", chanNames);
            config.submitChange("chanWeights", chanWeights);
            config.commitSubmittedChangesForComponent();
            Assert.assertTrue(false);
        } catch (RuntimeException e) {
            Assert.assertTrue(e.getMessage().contains("is not a valid regular expression"), e.getMessage());
        }
        // Tries a negative weight
        chanNames.clear();
        chanNames.add(".*");
        chanWeights.clear();
        // A single name paired with a single negative weight, so only the weight check can reject
        // this change.
        chanWeights.add(-0.9);
        try {
            config.submitChange("chanNames", chanNames);
            config.submitChange("chanWeights", chanWeights);
            config.commitSubmittedChangesForComponent();
            Assert.assertTrue(false);
        } catch (RuntimeException e) {
            Assert.assertTrue(e.getMessage().contains("is not positive-definite"), e.getMessage());
        }
        // Tries a regex that doesn't match anything
        chanNames.clear();
        // The pattern is valid but is expected to match none of the subsystem's channels.
        chanNames.add(".*something.*");
        chanWeights.clear();
        chanWeights.add(2.0);
        try {
            config.submitChange("chanNames", chanNames);
            config.submitChange("chanWeights", chanWeights);
            config.commitSubmittedChangesForComponent();
            Assert.assertTrue(false);
        } catch (RuntimeException e) {
            Assert.assertTrue(e.getMessage().contains("didn't match any available channels"), e.getMessage());
        }
        // Tries to match twice the same channel
        chanNames.clear();
        // The first pattern already selects IonPumps/CIP6_V. The second pattern then selects that
        // channel again, and the message names the later entry.
        chanNames.add(".*IonPumps.*");
        chanNames.add(".*CIP6_V");
        chanWeights.clear();
        chanWeights.add(2.0);
        chanWeights.add(1.0);
        try {
            config.submitChange("chanNames", chanNames);
            config.submitChange("chanWeights", chanWeights);
            config.commitSubmittedChangesForComponent();
            Assert.assertTrue(false);
        } catch (RuntimeException e) {
            Assert.assertTrue(e.getMessage().contains("IonPumps/CIP6_V has already been selected by another entry in \"channelNames\" "
                    + ".*CIP6_V"), e.getMessage());
        }
        // A good configuration
        chanNames.clear();
        chanNames.add(".*Vac");
        chanNames.add(".*IonPumps.*");
        chanWeights.clear();
        chanWeights.add(1.0);
        chanWeights.add(2.0);
        try {
            config.submitChange("chanNames", chanNames);
            config.submitChange("chanWeights", chanWeights);
            // Any RuntimeException from a valid configuration is turned into a failed assertion.
            config.commitSubmittedChangesForComponent();
        } catch (RuntimeException e) {
            Assert.assertTrue(false);
        }
        // If each matched channel carries its entry's weight, 14 channels summing to 26.0 gives 2
        // channels from ".*Vac" (2 × 1.0) and 12 from ".*IonPumps.*" (12 × 2.0).
        Assert.assertEquals(14, averageChannel.getChannels().size());
        Assert.assertEquals(26.0, averageChannel.getSumOfWeights());
        // This line runs only if every assertion above passed, since any failure throws before it.
        s.shutdownAgent();
    }
}
