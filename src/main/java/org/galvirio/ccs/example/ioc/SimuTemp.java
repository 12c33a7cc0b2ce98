/*
 * Overrides the inherited reader so readTemp always returns 20 instead of 0.
 */
package org.galvirio.ccs.example.ioc;

public class SimuTemp extends AccessTempMod {

    private static final long serialVersionUID = -2846909397095366547L;

    @Override
    public double readTemp() {
        return 20;
    }
}
