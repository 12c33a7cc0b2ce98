/*
 * Publishes the sum of the two latest input values each time the module ticks.
 */
package org.galvirio.ccs.subsystem.common;

public class Adder extends BinaryOpModule {

   
    private static final long serialVersionUID = -416147378503391992L;
    
    public Adder() {
    }

    @Override
    public double op() {
        return current1 + current2;
    }

}
