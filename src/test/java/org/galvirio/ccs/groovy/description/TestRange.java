/*
 * Checks Constraints.check, which takes a type name, a value string and a "low..high" range,
 * returning the converted value inside the range and throwing IllegalArgumentException outside it.
 */
package org.galvirio.ccs.groovy.description;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.galvirio.gruth.jutils.Constraints;

public class TestRange
{

    @Test
    public void testRange()
    {
        Object o = Constraints.check("java.lang.Integer", "50", "0..100");
        assertTrue((Integer) o == 50);
        try
        {
            Constraints.check("java.lang.Integer", "-50", "0..100");
            // Reached only if no exception was thrown, which fails the test.
            assertTrue(false);
        }
        catch (IllegalArgumentException e)
        {
            // expected: -50 lies outside the range
        }
        o = Constraints.check("java.lang.Double", "50.0", "0.0..100.0");
        assertTrue((Double) o == 50.);
        // 50. equals the lower bound 50.0, so the bound counts as inside.
        o = Constraints.check("java.lang.Double", "50.", "50.0..100.0");
        assertTrue((Double) o == 50.);
        o = Constraints.check("java.lang.Character", "B", "A..C");
        // The Character case's result is cast to String, not Character.
        assertTrue("B".equals((String) o));
        o = Constraints.check("java.lang.String", "abc", "aaa..ccc");
        assertTrue("abc".equals((String) o));
    }
}
