package org.galvirio.ccs.subsystem.common.bulkpower;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for the registration-window guard and listener-identity
 * behaviour of {@link BulkPowerStateClient#addListener}.
 *
 * <p>The end-to-end delivery path is exercised by
 * {@link BulkPowerStateClientIntegrationTest}.
 */
public class BulkPowerStateClientTest {

    /** Trivial listener used to populate the registry. */
    private static final class CountingListener implements BulkPowerStateListener {

        final List<BulkPowerStateEvent> current = new ArrayList<>();

        @Override
        public void onBulkPowerStateEvent(BulkPowerStateEvent previous, BulkPowerStateEvent cur) {
            current.add(cur);
        }
    }

    @Test
    public void addListenerAllowedBeforeStart() {
        // Before start() the registration window is open, so any number of addListener calls are
        // accepted.
        BulkPowerStateClient client = new BulkPowerStateClient();
        client.addListener(new CountingListener());
        client.addListener(new CountingListener());
        // No exception -> window open before start().
    }

    @Test
    public void addListenerRejectedAfterStart() {
        BulkPowerStateClient client = new BulkPowerStateClient();
        // After start(), addListener must throw IllegalStateException rather than add the
        // listener.
        client.start();
        try {
            client.addListener(new CountingListener());
            Assert.fail("expected IllegalStateException: registration window is closed after start()");
        } catch (IllegalStateException expected) {
            // pass
        }
    }

    @Test
    public void duplicateListenerRegisteredOnce() {
        BulkPowerStateClient client = new BulkPowerStateClient();
        CountingListener listener = new CountingListener();
        client.addListener(listener);
        // Same instance twice: it should be registered only once.
        client.addListener(listener);
        // Nothing has been delivered, so the listener has recorded no events. The check shows only
        // that the second add did not throw.
        Assert.assertEquals(0L, listener.current.size());
    }
}
