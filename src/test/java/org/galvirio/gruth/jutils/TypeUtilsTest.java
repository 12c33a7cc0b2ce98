/*
 * Checks that TypeUtils.stringify returns a plain string unchanged and renders a map as bracketed
 * key:value pairs, quoting String values in single quotes and leaving Integer values bare.
 */
package org.galvirio.gruth.jutils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TypeUtilsTest {

    @Test
    public void testTypeUtils() {

        String s = "astring"; 
        String res = TypeUtils.stringify(s);
        Assert.assertEquals(s, res);
        
        Map<String, String> map = new HashMap<>();
        map.put("1", "abc");
        map.put("2", "def");
        map.put("3", "ghi");
        
        res = TypeUtils.stringify(map);
        // Keys stay unquoted, and entries are joined by commas with no spaces.
        Assert.assertEquals("[1:'abc',2:'def',3:'ghi']", res);
        
        Map<String, Integer> mapIntegers = new HashMap<>();
        mapIntegers.put("one", 1);
        mapIntegers.put("two", 2);
        mapIntegers.put("three", 3);
        
        res = TypeUtils.stringify(mapIntegers);
        Assert.assertEquals("[one:1,two:2,three:3]", res);
    }
}
