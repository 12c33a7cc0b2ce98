/*
 * Adds to the partial-constructor component a no-argument constructor, a one-argument constructor
 * and a seven-argument constructor, and counts calls that go through its overriding setAnInt.
 */
package org.galvirio.ccs.description;

import java.util.Map;

public class ComponentFullConstructor extends ComponentPartialConstructors {

    /**
     * Grows by one on each call to the overriding setAnInt.
     */
    private int countSetterInvocation = 0;

    public ComponentFullConstructor() {
        super("greet", false);
        // This calls the parent setter directly and skips the override, so a no-argument instance
        // has anInt 56 while its setter count stays 0.
        super.setAnInt(56);
    }

    public ComponentFullConstructor(String greet) {
        super(greet);
    }

    public ComponentFullConstructor(String greet, int anInt, boolean aBool, double aDouble, double[] dblArray, int[] intArray, Map<String, Integer> map) {
        super(greet, aBool);
        this.aDouble = aDouble;
        this.dblArray = dblArray;
        this.intArray = intArray;
        this.map = map;
        // This overwrites the 2 left by the chained parent constructors, so nArgs records this
        // seven-argument constructor.
        this.nArgs = 7;
    }

    @Override
    public void setAnInt(int i) {
        countSetterInvocation++;
        super.setAnInt(i);
    }

    public int getSetterCountInvocation() {
        return countSetterInvocation;
    }

}
