/*
 * Adds constructors that chain from three arguments to two to one. Each constructor sets nArgs
 * after the constructor it calls has returned.
 */
package org.galvirio.ccs.description;

public class ComponentPartialConstructors extends ComponentNoConstructor {

    public ComponentPartialConstructors(String greet) {
        this.greet = greet;
        this.nArgs = 1;
    }

    public ComponentPartialConstructors(String greet, boolean aBool) {
        // Because of this chaining, nArgs moves from 1 to 2, so the last assignment matches the
        // constructor the caller picked.
        this(greet);
        this.aBool = aBool;
        this.nArgs = 2;
    }

    public ComponentPartialConstructors(String greet, int anInt, boolean fakeBool) {
        // A three-argument call sets nArgs to 1, then 2, then 3.
        this(greet, fakeBool);
        this.nArgs = 3;
    }

}
