/*
 * Overrides the inherited reader so readTemp always returns 1 instead of 0.
 */
package org.galvirio.ccs.example.ioc;

public class DriverTemp extends AccessTempMod {

    @Override
    public double readTemp() {
	return 1.;
    }
}
