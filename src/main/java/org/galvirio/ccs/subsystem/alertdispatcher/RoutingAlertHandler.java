package org.galvirio.ccs.subsystem.alertdispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.subsystem.alertdispatcher.config.RoutingRuleChain;

/**
 * AlertHandler that applies a shared routing gate (per-alert-id and/or per-severity)
 * configured via the {@code routingRules} configuration parameter.
 *
 * <p>Routing is evaluated inside {@link #handleAlert(AlertNotification, AlertNotification,
 * DispatchContext)} which is final: if the rule chain denies the alert, the subclass
 * hook {@link #processAlertNotification} is never called and the context records
 * {@link DispatchContext.Outcome#NOT_DISPATCHED}.
 */
public abstract class RoutingAlertHandler implements AlertHandler {

    private static final Logger LOG = Logger.getLogger(RoutingAlertHandler.class.getName());

    @ConfigurationParameter
    protected volatile boolean enabled = true;

    @ConfigurationParameter
    protected volatile List<String> routingRules = new ArrayList<>();

    /** Built from routingRules when first needed, so rules its description gave are followed. */
    private volatile RoutingRuleChain routing;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @ConfigurationParameterChanger(propertyName = "routingRules")
    public synchronized void setRoutingRules(List<String> routingRules) {
        this.routingRules = routingRules;
        // The chain is rebuilt whole and swapped through a volatile field. A concurrent
        // handleAlert therefore sees either the old chain or the new one, never a partly built
        // one.
        this.routing = new RoutingRuleChain(getName(), routingRules);
    }

    @Override
    public final void handleAlert(AlertNotification oldNotif, AlertNotification newNotif, DispatchContext ctx) {
        if (routing == null) {
            synchronized (this) {
                if (routing == null) {
                    routing = new RoutingRuleChain(getName(), routingRules);
                }
            }
        }
        // The gate looks only at the new notification's id and current severity.
        if (!routing.routes(newNotif.getAlertId(), newNotif.getSeverity())) {
            LOG.log(Level.FINE, "Routing gate: {0} not routed to {1} at severity {2}",
                    new Object[]{newNotif.getAlertId(), getName(), newNotif.getSeverity()});
            // Makes the denial explicit in the context, replacing any earlier entry under this
            // handler's name.
            ctx.recordOutcome(getName(), DispatchContext.Outcome.NOT_DISPATCHED);
            return;
        }
        processAlertNotification(oldNotif, newNotif, ctx);
    }

    /**
     * Subclasses implement the actual handler action here. Called only after the
     * routing gate allows this alert at the resolved severity.
     */
    protected abstract void processAlertNotification(AlertNotification oldNotif,
            AlertNotification newNotif,
            DispatchContext ctx);
}
