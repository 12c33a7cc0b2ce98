/*
 * Tests that DelimitedStringSplitJoin splits a colon-delimited string into fields and joins them
 * back to the identical string. Backslash-escaped colons and backslashes stay inside a field, and
 * the join paths (array, Iterable and stream Collector) must each rebuild the same text; empty and
 * single-field inputs are also checked.
 */
package org.galvirio.ccs.subsystem.ocsbridge.util;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class DelimitedStringSplitJoinTest {

    /**
     * In the Java source "\\:" is a literal backslash before a colon, so the timestamp's colons
     * are escaped and stay in one field, and "\\\\" is one escaped backslash. The two leading
     * colons open two empty fields.
     */
    private static final String TEST_STRING_1 = "::OBJECT:2020-06-16T18\\:43\\:55.039:OBJ\\\\ECT";
    /**
     * Expected fields for TEST_STRING_1: five entries, with the escape backslashes removed and the
     * two leading empty fields kept.
     */
    private static final String[] TEST_ARRAY_1 = new String[]{"", "", "OBJECT", "2020-06-16T18:43:55.039", "OBJ\\ECT"};

    @Test
    public void testSplitJoin() {
        String input = TEST_STRING_1;
        DelimitedStringSplitJoin dsa = new DelimitedStringSplitJoin();
        String[] result = dsa.split(input);
        Assert.assertArrayEquals(TEST_ARRAY_1, result);
        String output = dsa.join(result);
        Assert.assertEquals(input, output);
    }

    @Test
    public void testSplitJoinIterable() {
        String input = TEST_STRING_1;
        DelimitedStringSplitJoin dsa = new DelimitedStringSplitJoin();
        String[] result = dsa.split(input);
        Assert.assertArrayEquals(TEST_ARRAY_1, result);
        String output = dsa.join(Arrays.asList(result));
        Assert.assertEquals(input, output);
    }

    @Test
    public void testEmpty() {
        String input = "";
        DelimitedStringSplitJoin dsa = new DelimitedStringSplitJoin();
        String[] result = dsa.split(input);
        // Empty input yields zero fields rather than a single empty field.
        Assert.assertEquals(0, result.length);
    }

    @Test
    public void testNotQuiteEmpty() {
        String input = "a";
        DelimitedStringSplitJoin dsa = new DelimitedStringSplitJoin();
        String[] result = dsa.split(input);
        // A string with no delimiter yields exactly one field.
        Assert.assertEquals(1, result.length);
    }

    @Test
    public void testJoining() {
        DelimitedStringSplitJoin dsa = new DelimitedStringSplitJoin();
        String[] toJoin = TEST_ARRAY_1;
        String result = Arrays.stream(toJoin).collect(dsa.joining());
        Assert.assertEquals(TEST_STRING_1, result);
    }

    @Test
    public void testJoiningEmpty() {
        DelimitedStringSplitJoin dsa = new DelimitedStringSplitJoin();
        String[] toJoin = new String[0];
        String result = Arrays.stream(toJoin).collect(dsa.joining());
        // Collecting an empty stream with joining() gives the empty string.
        Assert.assertEquals("", result);
    }

}
