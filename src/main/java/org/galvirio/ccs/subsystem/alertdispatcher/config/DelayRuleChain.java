package org.galvirio.ccs.subsystem.alertdispatcher.config;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ordered list of delay rules mapping a {@code groupId} to a send delay in
 * seconds; {@code 0} (also the default when no rule matches) means send
 * immediately. The first matching rule wins.
 */
public final class DelayRuleChain extends GroupRuleChain<Integer> {

    private static final Logger LOG = Logger.getLogger(DelayRuleChain.class.getName());

    public DelayRuleChain(List<String> rules) {
        super("delay", rules);
    }

    /** Send immediately when no rule matches. */
    @Override
    protected Integer defaultValue() {
        return 0;
    }

    /** Parse a whole-seconds value; reject non-numeric or negative delays. */
    @Override
    protected Integer parsePayload(String payload) {
        int seconds;
        try {
            // The trim allows padding around the number, so " 30 " parses as 30. parseInt also
            // accepts a leading '+'.
            seconds = Integer.parseInt(payload.trim());
        } catch (NumberFormatException ex) {
            LOG.log(Level.WARNING, "Ignoring delay rule (payload is not an integer number of seconds: ''{0}'')", payload);
            return null;
        }
        // Zero is accepted and means the same as the default. A negative delay drops the rule, so
        // a later rule or the default applies instead.
        if (seconds < 0) {
            LOG.log(Level.WARNING, "Ignoring delay rule (negative delay: {0})", seconds);
            return null;
        }
        return seconds;
    }
}
