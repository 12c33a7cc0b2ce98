package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * Unit tests for {@link BulkPowerStateWithDelayNode}: it must honour the same
 * {@code setParameterBulk} contract as its parent (one bulk change ⇒ exactly
 * one per-state notification) and accept the {@code delay} from any
 * {@code Number}. The delay behaviour itself is exercised end-to-end by
 * {@link BulkPowerStateClientIntegrationTest}.
 */
public class BulkPowerStateWithDelayNodeTest {

    /** Client test double that records each notification (mirrors
     * BulkPowerStateNodeTest's). */
    private static final class RecordingClient extends BulkPowerStateClient {

        BulkPowerState lastNotifiedState;
        int notifications;

        /**
         * Unlike the other RecordingClient, this one never calls setControlsFlowRate and so runs
         * with the default of true.
         */
        @Override
        void onNodeConfigChanged(BulkPowerState state) {
            lastNotifiedState = state;
            ++notifications;
        }
    }

    @Test
    public void freshNodeHasZeroDelay() {
        BulkPowerStateWithDelayNode node =
                new BulkPowerStateWithDelayNode(BulkPowerState.BPFUNKNOWN, new RecordingClient());
        // delay is a primitive long, so a fresh node reads 0, whereas its set-points read null.
        Assert.assertEquals(0L, node.getDelay());
    }

    @Test
    public void setParameterBulkAppliesDelayAndSetPointsWithOneNotification() {
        RecordingClient client = new RecordingClient();
        BulkPowerStateWithDelayNode node =
                new BulkPowerStateWithDelayNode(BulkPowerState.BPF_CAMERA_OFF, client);

        Map<String, Object> params = new HashMap<>();
        params.put("minSetPoint", 20.0);
        params.put("maxFlowRate", 0.0);
        // Three keys, delay among them, in one call must still produce exactly one notification.
        params.put("delay", 800L);
        node.setParameterBulk(params);

        Assert.assertEquals(800L, node.getDelay());
        Assert.assertEquals(Double.valueOf(20.0), node.getMinSetPoint());
        Assert.assertEquals(Double.valueOf(0.0), node.getMaxFlowRate());
        // bulk apply ⇒ ONE notification for the whole bulk, carrying the
        // final values.
        Assert.assertEquals("one bulk change must notify the client once", 1L, client.notifications);
        Assert.assertEquals(BulkPowerState.BPF_CAMERA_OFF, client.lastNotifiedState);
    }

    /** The {@code delay} is a primitive {@code long}; a change given as a
     * boxed {@code Integer} must land as well. */
    @Test
    public void delayAcceptsAnyNumberBoxing() {
        BulkPowerStateWithDelayNode node =
                new BulkPowerStateWithDelayNode(BulkPowerState.BPFUNKNOWN, new RecordingClient());

        Map<String, Object> asInteger = new HashMap<>();
        // A boxed Integer has to be converted through Number, because casting an Integer to Long
        // throws ClassCastException. 1500 must land as 1500L.
        asInteger.put("delay", Integer.valueOf(1500));
        node.setParameterBulk(asInteger);
        Assert.assertEquals(1500L, node.getDelay());
    }

    @Test
    public void delayOnlyChangeStillNotifiesOnce() {
        RecordingClient client = new RecordingClient();
        BulkPowerStateWithDelayNode node = new BulkPowerStateWithDelayNode(BulkPowerState.BPFUNKNOWN, client);

        Map<String, Object> onlyDelay = new HashMap<>();
        onlyDelay.put("delay", 250L);
        // A change that touches only delay still counts as a configuration change and notifies
        // once.
        node.setParameterBulk(onlyDelay);

        Assert.assertEquals(250L, node.getDelay());
        Assert.assertEquals(1L, client.notifications);
    }
}
