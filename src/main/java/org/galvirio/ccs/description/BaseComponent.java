/*
 * Stores an int field that subclasses may assign and exposes it through a getter.
 */
package org.galvirio.ccs.description;

public class BaseComponent {

    protected int baseInt;

    public int getBaseInt() {
        return baseInt;
    }

}
