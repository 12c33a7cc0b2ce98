package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.config.ConfigurationParameterDescription;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * Unit tests for {@link BulkPowerStateNode}: the bulk apply (one delivery ->
 * ONE notification carrying the final values) and the {@code usesMaxFlowRate}
 * handling of the {@code maxFlowRate} parameter description. The delivery
 * path is covered by {@link BulkPowerStateClientIntegrationTest}.
 */
public class BulkPowerStateNodeTest {

    /** Client test double that records each notification. */
    private static final class RecordingClient extends BulkPowerStateClient {

        BulkPowerState lastNotifiedState;
        int notifications;

        /**
         * The flag is set before any node is built with this client.
         */
        RecordingClient(boolean usesMaxFlowRate) {
            setControlsFlowRate(usesMaxFlowRate);
        }

        /**
         * Overriding the package-private hook lets notifications be counted without a running
         * subsystem.
         */
        @Override
        void onNodeConfigChanged(BulkPowerState state) {
            lastNotifiedState = state;
            ++notifications;
        }
    }

    /**
     * Both keys are always present, even when the value is null. A caller that needs a key absent
     * builds its own map.
     */
    private static Map<String, Object> params(Double min, Double flow) {
        Map<String, Object> m = new HashMap<>();
        m.put("minSetPoint", min);
        m.put("maxFlowRate", flow);
        return m;
    }

    @Test
    public void freshNodeHasNullValues() {
        BulkPowerStateNode node = new BulkPowerStateNode(BulkPowerState.BPF1, new RecordingClient(true));
        Assert.assertNull(node.getMinSetPoint());
        Assert.assertNull(node.getMaxFlowRate());
        // A fresh node has no values loaded, but its event already carries the node's state.
        Assert.assertEquals(BulkPowerState.BPF1, node.toEvent().getState());
    }

    @Test
    public void setParameterBulkAppliesAllValuesAndNotifiesOnce() {
        RecordingClient client = new RecordingClient(true);
        BulkPowerStateNode node = new BulkPowerStateNode(BulkPowerState.BPF4, client);

        node.setParameterBulk(params(10.0, 20.0));

        Assert.assertEquals(Double.valueOf(10.0), node.getMinSetPoint());
        Assert.assertEquals(Double.valueOf(20.0), node.getMaxFlowRate());
        // bulk apply ⇒ exactly one per-state notification carrying the FINAL values
        Assert.assertEquals(1L, client.notifications);
        // One bulk call with two keys must yield exactly one notification, and it must be for the
        // node's own state.
        Assert.assertEquals(BulkPowerState.BPF4, client.lastNotifiedState);
        BulkPowerStateEvent event = node.toEvent();
        Assert.assertEquals(new BulkPowerStateEvent(BulkPowerState.BPF4, Double.valueOf(10.0), Double.valueOf(20.0)), event);
    }

    @Test
    public void partialBulkChangeLeavesOtherValuesUntouched() {
        RecordingClient client = new RecordingClient(true);
        BulkPowerStateNode node = new BulkPowerStateNode(BulkPowerState.BPF0, client);
        node.setParameterBulk(params(1.0, 2.0));

        // The map leaves out minSetPoint, so that value must stay 1.0. Two bulk calls give two
        // notifications.
        Map<String, Object> onlyFlow = new HashMap<>();
        onlyFlow.put("maxFlowRate", 99.0);
        node.setParameterBulk(onlyFlow);

        Assert.assertEquals(Double.valueOf(1.0), node.getMinSetPoint());
        Assert.assertEquals(Double.valueOf(99.0), node.getMaxFlowRate());
        Assert.assertEquals(2L, client.notifications);
    }

    /**
     * A client with {@code usesMaxFlowRate} false gives the node a
     * {@code maxFlowRate} description that is disabled; with it true, the
     * node keeps the annotation default.
     */
    @Test
    public void thermalModeDropsMaxFlowRate() {
        BulkPowerStateNode node = new BulkPowerStateNode(BulkPowerState.BPF2, new RecordingClient(false));
        // With usesMaxFlowRate false, the node supplies a disabled description for maxFlowRate. A
        // null result means the node adds no override and the annotation's description applies.
        ConfigurationParameterDescription flowDesc = node.getConfigurationParameterDescription("maxFlowRate");
        Assert.assertFalse("thermal must disable maxFlowRate", flowDesc.isEnabled());
        // minSetPoint stays governed by its annotation description
        Assert.assertNull("minSetPoint keeps its annotation description",
                node.getConfigurationParameterDescription("minSetPoint"));
    }

    @Test
    public void chillerModeKeepsMaxFlowRate() {
        BulkPowerStateNode node = new BulkPowerStateNode(BulkPowerState.BPF2, new RecordingClient(true));
        // No override ⇒ falls back to the annotation default (null description).
        Assert.assertNull("chiller keeps maxFlowRate", node.getConfigurationParameterDescription("maxFlowRate"));
        Assert.assertNull(node.getConfigurationParameterDescription("minSetPoint"));
    }

    @Test
    public void defaultUsesMaxFlowRate() {
        // A client that never calls setControlsFlowRate reports true, so maxFlowRate is enabled by
        // default.
        Assert.assertTrue(new BulkPowerStateClient().controlsFlowRate());
    }
}
