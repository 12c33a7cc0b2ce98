package org.galvirio.ccs.subsystem.alertdispatcher.config;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

/**
 * Ordered list of per-destination routing rules mapping a {@code groupId} to a
 * {@link RoutingAction}, e.g. {@code aos\..* -> WARNING}. The first matching rule
 * wins; the default action (no rule matched) is {@link RoutingAction#OFF}, so a
 * destination routes nothing unless explicitly enabled.
 */
public final class RoutingRuleChain extends GroupRuleChain<RoutingAction> {

    private static final Logger LOG = Logger.getLogger(RoutingRuleChain.class.getName());

    public RoutingRuleChain(String destinationName, List<String> rules) {
        // The name appears in warnings about ignored rules, for example "slack routing".
        super(destinationName + " routing", rules);
    }

    /**
     * Whether an alert of the given group and severity is routed to this destination.
     * Resolves the group's action (default {@link RoutingAction#OFF}) and applies its
     * {@code >=} severity threshold.
     *
     * @param groupId  the alert-group identifier
     * @param severity the alert severity
     * @return {@code true} if the alert should be routed to this destination
     */
    public boolean routes(String groupId, GenericAlertSeverity severity) {
        return lookup(groupId).routes(severity);
    }

    /** Route nothing when no rule matches. */
    @Override
    protected RoutingAction defaultValue() {
        return RoutingAction.OFF;
    }

    /** Parse {@code OFF} or a minimum severity name, or return {@code null} to discard the rule. */
    @Override
    protected RoutingAction parsePayload(String payload) {
        // OFF is matched case-insensitively, but severity names go through valueOf, which is
        // case-sensitive. So "warning" is rejected. An explicit OFF rule placed first can exclude
        // groups that a broader rule below it would route.
        if (payload.equalsIgnoreCase("OFF")) {
            return RoutingAction.OFF;
        }
        try {
            return RoutingAction.atLeast(GenericAlertSeverity.valueOf(payload));
        } catch (IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "Ignoring routing rule (expected OFF or a severity name, got ''{0}'')", payload);
            return null;
        }
    }
}
