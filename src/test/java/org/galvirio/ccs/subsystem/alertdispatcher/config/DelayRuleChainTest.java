/*
 * Exercises DelayRuleChain, which is built from an ordered list of "regex -> seconds" strings and
 * answers lookup(group) with a delay in seconds. The cases pin first-match order, a default of 0
 * when nothing matches, and that rules with non-integer or negative seconds are passed over.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.config;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class DelayRuleChainTest {

    /** Build a chain from an authored rules list. */
    private static DelayRuleChain chainOf(String... rules) {
        // Wraps List.of in an ArrayList so the constructor gets a mutable list; List.of itself is
        // unmodifiable.
        return new DelayRuleChain(new ArrayList<>(List.of(rules)));
    }

    @Test
    @DisplayName("no rules -> every group has delay 0 (immediate, backward compatible)")
    void emptyMeansNoDelay() {
        DelayRuleChain c = chainOf();
        Assertions.assertEquals(0, c.lookup("any_group"));
    }

    @Test
    @DisplayName("matching rule returns its seconds; non-matching group falls to default 0")
    void matchReturnsSeconds() {
        DelayRuleChain c = chainOf("image_data_problem.* -> 30");
        Assertions.assertEquals(30, c.lookup("image_data_problem/123456"));
        Assertions.assertEquals(0, c.lookup("command_failure"));   // no rule -> 0
    }

    @Test
    @DisplayName("first-match-wins: an earlier rule takes precedence over a later catch-all")
    void firstMatchWins() {
        DelayRuleChain c = chainOf("image_data_problem.* -> 30", ".* -> 5");
        // image_data_problem/1 matches the first rule, so the later .* -> 5 is never reached;
        // something_else only matches the catch-all.
        Assertions.assertEquals(30, c.lookup("image_data_problem/1"));
        Assertions.assertEquals(5, c.lookup("something_else"));
    }

    @Test
    @DisplayName("explicit 0 is honored (a group named with no delay)")
    void explicitZero() {
        DelayRuleChain c = chainOf("fast_.* -> 0", ".* -> 10");
        // The 0 from fast_.* is a real match that ends the search, not a fall-through to the 10
        // catch-all.
        Assertions.assertEquals(0, c.lookup("fast_group"));
        Assertions.assertEquals(10, c.lookup("other"));
    }

    @Test
    @DisplayName("malformed payload (not an integer) is skipped; later rules still apply")
    void malformedPayloadSkipped() {
        DelayRuleChain c = chainOf("bad_.* -> abc", ".* -> 7");
        // bad_group matches bad_.*, but its payload abc is not an integer, so the lookup moves on
        // to .* -> 7.
        Assertions.assertEquals(7, c.lookup("bad_group"));
    }

    @Test
    @DisplayName("negative delay is skipped; group falls to default 0")
    void negativeSkipped() {
        DelayRuleChain c = chainOf("neg_.* -> -5");
        // With the -5 rule dropped and no other rule left, neg_group lands on the default 0.
        Assertions.assertEquals(0, c.lookup("neg_group"));
    }
}
