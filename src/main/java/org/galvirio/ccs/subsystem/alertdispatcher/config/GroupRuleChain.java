package org.galvirio.ccs.subsystem.alertdispatcher.config;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Ordered, first-match regex rule chain keyed on a group identifier ({@code groupId}).
 * Encapsulates the common compile-and-lookup; the payload type and how it is parsed
 * are supplied by subclasses. Each rule has the form {@code <regex> -> <payload>}.
 *
 * @param <T> the payload type (severity, delay, routing action, …)
 */
public abstract class GroupRuleChain<T> {

    private static final Logger LOG = Logger.getLogger(GroupRuleChain.class.getName());

    /** The rule separator shared by every rule chain. */
    protected static final String RULE_ARROW = "->";

    private record CompiledRule<T>(Pattern pattern, T payload) {}

    private final List<CompiledRule<T>> compiled;
    private final String concernName;

    /**
     * Invalid rules are logged and dropped. The valid rules keep their configured order, which the
     * first-match lookup depends on.
     */
    protected GroupRuleChain(String concernName, List<String> ruleStrings) {
        this.concernName = concernName;
        List<CompiledRule<T>> result = new ArrayList<>();
        for (String rule : ruleStrings) {
            CompiledRule<T> compiledRule = compileOne(rule);
            if (compiledRule != null) {
                result.add(compiledRule);
            }
        }
        // The list is never changed after construction, so lookups always see the rules as they
        // were configured.
        this.compiled = result;
    }

    /** Parse the payload text into a value, or return {@code null} to discard the rule. */
    protected abstract T parsePayload(String payload);

    /** The value returned when no rule matches. */
    protected abstract T defaultValue();

    /** Resolve the payload for a group id, or the default value when no rule matches. */
    public final T lookup(String groupId) {
        for (CompiledRule<T> rule : compiled) {
            // matches() must match the whole groupId, not a substring. For example, "aos" does not
            // match "aos.x"; that needs "aos\..*".
            if (rule.pattern().matcher(groupId).matches()) {
                return rule.payload();
            }
        }
        return defaultValue();
    }

    private CompiledRule<T> compileOne(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Only the first arrow splits the rule, so a regex cannot contain "->". For "a->b->c", the
        // regex is "a" and the payload is "b->c".
        int arrow = raw.indexOf(RULE_ARROW);
        if (arrow < 0) {
            LOG.log(Level.WARNING, "Ignoring {0} rule (missing '->'): {1}",
                    new Object[]{concernName, raw});
            return null;
        }
        // Both sides are trimmed, so leading or trailing spaces never become part of the pattern.
        String regexPart = raw.substring(0, arrow).trim();
        String payloadPart = raw.substring(arrow + RULE_ARROW.length()).trim();
        if (regexPart.isEmpty() || payloadPart.isEmpty()) {
            LOG.log(Level.WARNING, "Ignoring {0} rule (empty regex or payload): {1}", new Object[]{concernName, raw});
            return null;
        }
        Pattern pattern;
        try {
            pattern = Pattern.compile(regexPart);
        } catch (PatternSyntaxException ex) {
            LOG.log(Level.WARNING, "Ignoring " + concernName + " rule (bad regex '" + regexPart + "'): " + raw, ex);
            return null;
        }
        // The payload is parsed only after the regex compiles. A null result drops the rule
        // without logging here, because the subclass has already logged why.
        T payload = parsePayload(payloadPart);
        if (payload == null) {
            return null;
        }
        return new CompiledRule<>(pattern, payload);
    }
}
