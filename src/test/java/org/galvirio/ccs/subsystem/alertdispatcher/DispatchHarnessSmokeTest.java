package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotificationComparator.AlertNotificationType;

/**
 * Smoke test for {@link DispatchHarnessBase}: proves the harness boots the
 * dispatcher tree, resolves all three sinks, and that an in-process
 * {@code dispatch()} of a RAISED notification with no source reaches every
 * sink.
 */
public class DispatchHarnessSmokeTest extends DispatchHarnessBase {

    @Test
    public void subsystemBootsAndSinksAreWired() {
        Assert.assertNotNull("subsystem booted", subsystem);
        Assert.assertNotNull("watcher sink resolved", watcher);
        Assert.assertNotNull("squadcast sink resolved", squadcast);
        Assert.assertNotNull("slack sink resolved", slack);
    }

    @Test
    public void raisedNotificationReachesEverySink() throws Exception {
        AlertNotification n = notif("camera/reb0/temp", GenericAlertSeverity.ALARM_SERIOUS, "hot");

        // A null source excludes no handler, so watcher also receives this delta, unlike tests
        // that pass watcher as the source.
        dispatch(n, null);

        // Every sink observes the RAISED (first-appearance => old == null).
        for (RecordingAlertHandler sink : List.of(watcher, squadcast, slack)) {
            // Each sink must see exactly one RAISED: no duplicate and no extra type.
            Assert.assertEquals("sink " + sink.getName() + " deltas",
                List.of(AlertNotificationType.RAISED), sink.getComputedTypes());
        }
        // The alert is now tracked.
        Assert.assertTrue("alert is tracked",
            dispatcher.getAlertNotification("camera/reb0/temp") != null);
    }
}
