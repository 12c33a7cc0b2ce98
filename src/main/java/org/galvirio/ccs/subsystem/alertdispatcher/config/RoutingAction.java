package org.galvirio.ccs.subsystem.alertdispatcher.config;

import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

/**
 * Whether alerts of a given group are routed to a destination, using the {@code >=}
 * severity ordering: alerts of severity at least a certain minimum are routed, or
 * nothing is routed at all ({@link #OFF}).
 */
public final class RoutingAction {

    /** Never route — the default action when no rule matches. */
    public static final RoutingAction OFF = new RoutingAction(null);

    /** The minimum severity to route, or {@code null} for OFF. */
    private final GenericAlertSeverity minSeverity;

    /**
     * The constructor is private, so OFF and atLeast are the only ways to create an instance.
     */
    private RoutingAction(GenericAlertSeverity minSeverity) {
        this.minSeverity = minSeverity;
    }

    /** Route alerts of severity at least {@code minSeverity} (using the {@code >=} ordering). */
    public static RoutingAction atLeast(GenericAlertSeverity minSeverity) {
        return new RoutingAction(minSeverity);
    }

    /** Whether an alert of the given severity is routed under this action. */
    public boolean routes(GenericAlertSeverity severity) {
        // The comparison uses declaration order: constants declared later in GenericAlertSeverity
        // count as more severe. OFF has a null minimum, so it routes no severity at all.
        return minSeverity != null && severity.ordinal() >= minSeverity.ordinal();
    }

    @Override
    public String toString() {
        return minSeverity == null ? "OFF" : "atLeast " + minSeverity;
    }
}
