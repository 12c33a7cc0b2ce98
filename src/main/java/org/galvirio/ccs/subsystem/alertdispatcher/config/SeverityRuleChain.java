package org.galvirio.ccs.subsystem.alertdispatcher.config;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

/**
 * Ordered list of severity rules mapping a {@code groupId} to a
 * per-{@link AlertState} severity mapping. The first matching rule wins; a group
 * that matches no rule gets an empty mapping.
 */
public final class SeverityRuleChain extends GroupRuleChain<Map<AlertState, GenericAlertSeverity>> {

    private static final Logger LOG = Logger.getLogger(SeverityRuleChain.class.getName());

    /**
     * split() takes a regex, so the pipe must be escaped. An unescaped "|" would split between
     * every character.
     */
    private static final String PAIR_SEP = "\\|";
    private static final String KV_SEP = ":";

    public SeverityRuleChain(List<String> rules) {
        super("severity", rules);
    }

    /** No rule means no remap. */
    @Override
    protected Map<AlertState, GenericAlertSeverity> defaultValue() {
        // This is an immutable empty map, shared by every group that matches no rule.
        return Map.of();
    }

    /**
     * Parse the right-hand side {@code STATE:SEV|STATE:SEV|…} into a {@link AlertState}
     * → {@link GenericAlertSeverity} mapping. Unknown state/severity names, a malformed
     * pair, or an empty mapping discard the rule.
     */
    @Override
    protected Map<AlertState, GenericAlertSeverity> parsePayload(String payload) {
        Map<AlertState, GenericAlertSeverity> mapping = new EnumMap<>(AlertState.class);
        // Empty pairs, such as those from a trailing or doubled "|", are skipped instead of
        // rejecting the rule.
        for (String pair : payload.split(PAIR_SEP)) {
            String p = pair.trim();
            if (p.isEmpty()) {
                continue;
            }
            // The first colon splits the pair. "A:B:C" gives the severity name "B:C", which
            // valueOf rejects.
            int colon = p.indexOf(KV_SEP);
            if (colon < 0) {
                LOG.log(Level.WARNING, "Ignoring severity rule (bad pair ''{0}'', expected STATE:SEVERITY)", p);
                return null;
            }
            String stateName = p.substring(0, colon).trim();
            String sevName = p.substring(colon + 1).trim();
            try {
                // If a state appears twice, the later pair overwrites the earlier one.
                mapping.put(AlertState.valueOf(stateName), GenericAlertSeverity.valueOf(sevName));
            } catch (IllegalArgumentException ex) {
                LOG.log(Level.WARNING, "Ignoring severity rule (unknown state/severity in ''{0}'')", p);
                return null;
            }
        }
        // A payload made only of separators, such as "|", gives no pairs. Returning null drops
        // that rule so it cannot hide later rules behind an empty remap.
        return mapping.isEmpty() ? null : mapping;
    }
}
