package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.ConfigurationState;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;

/**
 * Shared in-process test harness that boots the {@code AlertDispatcherTest}
 * tree via {@link CcsTestCaseTemplate} ("mock:single"), waits for the
 * {@link ConfigurationState#CONFIGURED} lifecycle state, and resolves the
 * dispatcher subsystem plus the three {@link RecordingAlertHandler} sinks from
 * the {@link ComponentLookup}.
 *
 * <h2>Dispatch</h2>
 * Alerts are dispatched in-process via
 * {@code dispatcher.submitAlertNotification(notif, source).get(...)}, waiting
 * up to 5 seconds for the {@link DispatchContext} reply. The source handler,
 * when non-null, is excluded from the fan-out.
 */
public abstract class DispatchHarnessBase extends CcsTestCaseTemplate {

    private static final String DESCRIPTION = "AlertDispatcherTest";

    protected Subsystem subsystem;
    protected AlertDispatcherSubsystem dispatcher;
    protected RecordingAlertHandler watcher;
    protected RecordingAlertHandler squadcast;
    protected RecordingAlertHandler slack;

    public DispatchHarnessBase() {
        // The base template is built with the mock:single transport, so the test runs in one
        // process.
        super("mock:single");
    }

    @Before
    public void bootSubsystem() throws Exception {
        // The sinks come from the AlertDispatcherTest description, which must declare handlers
        // named watcher, squadcast and slack.
        subsystem = BootUtils.getSubsystemFromFile(DESCRIPTION);
        subsystem.startAgent();
        AgentStateService stateService = subsystem.getAgentService(AgentStateService.class);
        // Waits up to 60 s for CONFIGURED, so the tree is wired before the lookup and before any
        // dispatch.
        stateService.waitForStatePredicate(state -> state.isInState(ConfigurationState.CONFIGURED),
            60, TimeUnit.SECONDS);

        ComponentLookup lookup = subsystem.getComponentLookup();
        // The booted subsystem is itself the dispatcher. A description that boots another type
        // fails here with ClassCastException.
        dispatcher = (AlertDispatcherSubsystem) subsystem;

        // Walk the booted tree and resolve the sinks by the constructor name
        // each one was given.
        List<RecordingAlertHandler> sinks = lookup.listDescendants(lookup.getTopComponentNode(),
            RecordingAlertHandler.class);
        watcher = sinkNamed(sinks, "watcher");
        squadcast = sinkNamed(sinks, "squadcast");
        slack = sinkNamed(sinks, "slack");
    }

    @After
    public void shutdownSubsystem() throws Exception {
        // Null when boot failed before the assignment, so shutdown is skipped.
        if (subsystem != null) {
            subsystem.shutdownAgent();
        }
    }

    /**
     * With duplicate names the first in descendant order wins. A missing name fails and lists the
     * names found.
     */
    private static RecordingAlertHandler sinkNamed(List<RecordingAlertHandler> sinks, String name) {
        return sinks.stream()
            .filter(h -> name.equals(h.getName()))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException(
                "No RecordingAlertHandler named '" + name + "' found in the booted "
                    + "tree; found: " + sinks.stream().map(RecordingAlertHandler::getName).toList()));
    }

    /**
     * The in-process dispatch entry. Submits the notification and blocks (5s)
     * on the {@link DispatchContext} reply future. The source handler, when
     * non-null, is excluded from fan-out.
     */
    protected DispatchContext dispatch(AlertNotification notification, AlertHandler source)
            throws Exception {
        // Future.get throws TimeoutException after 5 s; an exception raised during dispatch
        // surfaces as ExecutionException.
        return dispatcher.submitAlertNotification(notification, source).get(5, TimeUnit.SECONDS);
    }

    /** Build an {@link AlertNotification} with an id, severity and reason. */
    protected static AlertNotification notif(String alertId, GenericAlertSeverity severity, String reason) {
        // Description, maxSeverity, ack and cleared stay at their defaults, so two calls with the
        // same arguments give field-equal notifications.
        AlertNotification n = new AlertNotification();
        n.setAlertId(alertId);
        n.setSeverity(severity);
        n.setReason(reason);
        return n;
    }
}
