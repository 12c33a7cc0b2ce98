/*
 * Exercises Constraints.check, which takes a type name, a value string and an optional constraint
 * string and is expected to return the parsed value. A value outside a range constraint is
 * expected to throw IllegalArgumentException. Constraints.buildObject is also called with a JVM
 * array descriptor.
 */
package org.galvirio.ccs.groovy.description;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.gruth.jutils.Constraints;

public class ConstraintsTest {

    @Test
    public void testMapConstraints() {

        // With a null constraint, the map literal is expected to come back as a Map of its two
        // entries, with values readable as Integer.
        Object res = Constraints.check("java.util.Map", "[min:10,max:89]", null);
        Assert.assertTrue(res instanceof Map);

        Map<String, Integer> resMap = (Map<String, Integer>) res;
        Assert.assertEquals(2, resMap.size());

        Assert.assertEquals(10, resMap.get("min").intValue());
        Assert.assertEquals(89, resMap.get("max").intValue());

        // A constraint that starts with ##val## is an expression over val; 10>=8 and 89>=89 both
        // hold, so the same map is expected back.
        res = Constraints.check("java.util.Map", "[min:10,max:89]", "##val##(val.get('min')>=8)&&(val.get('max') >= 89)");
        Assert.assertTrue(res instanceof Map);

        resMap = (Map<String, Integer>) res;
        Assert.assertEquals(2, resMap.size());

        Assert.assertEquals(10, resMap.get("min").intValue());
        Assert.assertEquals(89, resMap.get("max").intValue());

    }

    @Test
    public void testRange() {
        Object o = Constraints.check("java.lang.Integer", "50", "0..100");
        Assert.assertTrue((Integer) o == 50);

        try {
            // -50 lies below 0..100, so the call must throw; reaching the next line fails the
            // test.
            Constraints.check("java.lang.Integer", "-50", "0..100");
            Assert.assertTrue(false);
        } catch (IllegalArgumentException ex) {
        }

        o = Constraints.check("java.lang.Double", "50.0", "0.0..100.0");
        Assert.assertTrue((Double) o == 50);

        // "50." is expected to parse as 50.0, so the lower bound of the range counts as inclusive.
        o = Constraints.check("java.lang.Double", "50.", "50.0..100.0");
        Assert.assertTrue((Double) o == 50);

        o = Constraints.check("java.lang.Character", "B", "A..C");
        Assert.assertTrue("B".equals((String) o));

        o = Constraints.check("java.lang.String", "abc", "aaa..ccc");
        Assert.assertTrue("abc".equals((String) o));

    }

    @Test
    public void testArray() {

        String arrayString = "[1,2,3,4,5]";

        Object res = Constraints.buildObject("[I", arrayString);

        System.out.println(res.getClass());

    }

}
