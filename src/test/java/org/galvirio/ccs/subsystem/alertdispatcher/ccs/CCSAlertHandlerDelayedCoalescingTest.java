package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.galvirio.ccs.RaisedAlertBookkeeper;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.services.alert.AlertEvent;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.DispatchHarnessBase;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * End-to-end coalescing over the delay path: a burst of raised events for one image, all
 * inside the delay window, yields exactly ONE coalesced dispatch (one notification, one sink
 * call) that carries all of them, after which the group is evicted from the handler's
 * tracking maps.
 *
 * <p>It reuses the shared {@link DispatchHarnessBase} harness and only configures a 1 s delay rule.
 */
public class CCSAlertHandlerDelayedCoalescingTest extends DispatchHarnessBase {

    private static final int WINDOW_SECONDS = 1;
    private static final String IMAGE_ID = "999";
    private static final String GROUP_ID = "image_data_problem/999";

    private CCSAlertHandler handler;

    @Before
    public void configureDelay() {
        handler = single(CCSAlertHandler.class);
        AlertDelayMapper delayMapper = single(AlertDelayMapper.class);
        // The rule key is the group-id prefix plus ".*", so with a 1 s window the rule reads
        // "image_data_problem.* -> 1".
        delayMapper.setDelayRules(List.of(GROUP_ID.split("/")[0] + ".* -> " + WINDOW_SECONDS));
    }

    private <T> T single(Class<T> type) {
        List<T> found = subsystem.getComponentLookup()
                .listDescendants(subsystem.getComponentLookup().getTopComponentNode(), type);
        // found.size() is an int, so it widens to match the 1L and the long overload of
        // assertEquals is used.
        Assert.assertEquals("expected exactly one " + type.getSimpleName(), 1L, found.size());
        return found.get(0);
    }

    @Test
    public void burstForOneImageCoalescesToOneDispatchThenEvicts() throws Exception {
        // Burst of three discrete channels for the same image, ALL inside the single delay
        // window. Each one is delivered to onAlert as its own AlertEvent.
        handler.onAlert(imageRaise("image-handling-dc1"));
        handler.onAlert(imageRaise("image-handling-dc2"));
        handler.onAlert(imageRaise("image-handling-dc3"));

        // Held during the window: nothing should have reached the dispatcher or the sink yet.
        Assert.assertNull("group must not dispatch during the delay window",
                dispatcher.getAlertNotification(GROUP_ID));
        Assert.assertEquals("no sink should have seen the group yet", 0, timesSlackSawGroup());

        // After the window: exactly ONE coalesced notification for the whole image.
        AlertNotification flushed = awaitTracked(GROUP_ID);
        Assert.assertNotNull("group should be dispatched once the window expires", flushed);
        Assert.assertEquals("exactly one coalesced dispatch for the group", 1,
                timesSlackSawGroup());
        // The single coalesced notification carries all three channels.
        String reason = flushed.getReason();
        Assert.assertTrue("coalesced notification carries dc1", reason.contains("image-handling-dc1"));
        Assert.assertTrue("coalesced notification carries dc2", reason.contains("image-handling-dc2"));
        Assert.assertTrue("coalesced notification carries dc3", reason.contains("image-handling-dc3"));

        // The flushed group must be evicted from BOTH tracking maps.
        Assert.assertTrue("group evicted from both tracking maps after flush",
                awaitGroupEvicted());
    }

    @Test
    public void groupWithNoDelayDispatchesImmediately() throws Exception {
        // No delay rule matches this group, so it is dispatched at once.
        handler.onAlert(cmdFailRaise("some-subsystem"));
        // The id awaited here is not the raised id "CMDFAIL". The wait allows up to 6 s, but a
        // group with no delay is expected long before that.
        AlertNotification tracked = awaitTracked("command_failure");
        Assert.assertNotNull("a group with no configured delay dispatches immediately", tracked);
    }

    @Test
    public void clearNamingAnUnknownIdStillClearsTheOthers() throws Exception {
        handler.onAlert(cmdFailRaise("some-subsystem"));
        Assert.assertNotNull(awaitTracked("command_failure"));
        handler.onAlert(new AlertEvent("some-subsystem", new String[]{"NEVER_RAISED", "CMDFAIL"}, null,
                AlertEvent.AlertEventType.ALERT_CLEARED));
        long deadline = System.currentTimeMillis() + 5000;
        while (dispatcher.getAlertNotification("command_failure") != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(25);
        }
        Assert.assertNull("the group is cleared", dispatcher.getAlertNotification("command_failure"));
    }

    private long timesSlackSawGroup() {
        // Every sink delivery for the group is counted, so a duplicate dispatch shows up as a
        // count above 1.
        return slack.getReceived().stream()
                .filter(d -> GROUP_ID.equals(d.current().getAlertId()))
                .count();
    }

    private AlertNotification awaitTracked(String alertId) throws InterruptedException {
        // The wait is the delay window plus 5 s of slack: 1 * 1000 + 5000 = 6000 ms for the 1 s
        // window.
        long deadline = System.currentTimeMillis() + WINDOW_SECONDS * 1000L + 5000;
        AlertNotification n;
        // Polls every 25 ms and returns null if the deadline passes, so callers must assert
        // non-null themselves.
        while ((n = dispatcher.getAlertNotification(alertId)) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(25);
        }
        return n;
    }

    private boolean awaitGroupEvicted() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // The group counts as evicted only when it is gone from both maps: no group entry, and
            // no subsystem alert id still mapped to it.
            if (!groupMap().containsKey(GROUP_ID)
                    && !idMap().containsValue(GROUP_ID)) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    private Map<String, ?> groupMap() throws Exception {
        // The casts are unchecked, and the field names must match the handler's private fields
        // exactly. A rename only fails at run time, with NoSuchFieldException.
        return (Map<String, ?>) field("groupAlertsByUniqueIdMap");
    }

    private Map<String, String> idMap() throws Exception {
        return (Map<String, String>) field("subsystemAlertIdToUniqueIdMap");
    }

    private Object field(String name) throws Exception {
        // getDeclaredField sees only fields declared on CCSAlertHandler itself, not inherited
        // ones.
        Field f = CCSAlertHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(handler);
    }

    // ---- builders of raised AlertEvents ----

    private static AlertEvent imageRaise(String source) {
        return raise(source, "problem_with_image/" + IMAGE_ID);
    }

    private static AlertEvent cmdFailRaise(String source) {
        return raise(source, "CMDFAIL");
    }

    private static AlertEvent raise(String source, String alertId) {
        Alert alert = new Alert(alertId, "description");
        RaisedAlertBookkeeper raisedAlertBookkeeper = new RaisedAlertBookkeeper();
        // Each raise gets a fresh bookkeeper, so every event's summary holds only its own alert.
        raisedAlertBookkeeper.raiseAlert(alert, AlertState.WARNING, CCSTimeStamp.currentTime(), "cause");
        RaisedAlertSummary raisedAlertSummary = new RaisedAlertSummary(raisedAlertBookkeeper);
        return new AlertEvent(source, alert, raisedAlertSummary, AlertEvent.AlertEventType.ALERT_RAISED);
    }
}
