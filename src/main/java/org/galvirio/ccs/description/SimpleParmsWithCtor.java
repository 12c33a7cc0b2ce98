package org.galvirio.ccs.description;

import java.util.Map;

/**
 * Simple class to use for tests that takes a variety of simple ctor parameters.
 *
 */
public class SimpleParmsWithCtor extends SimpleParmsNoCtor {

    /**
     * Arrays and map are stored as passed, not copied, so later changes by the caller show through
     * this object and its equals.
     */
    public SimpleParmsWithCtor(String name,
            String aString,
            int anInt,
            boolean aBool,
            double aDouble,
            int[] intArray,
            double[] dbleArray,
            Map<String, Integer> map) {
        this.aname = name;
        this.aString = aString;
        this.anInt = anInt;
        this.aBool = aBool;
        this.aDouble = aDouble;
        this.dblArray = dbleArray;
        this.intArray = intArray;
        this.map = map;
    }

}
