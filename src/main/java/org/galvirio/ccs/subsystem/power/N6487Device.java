/*
 * Creates a PowerDevice backed by a new N6487 driver with fixed settings.
 */
package org.galvirio.ccs.subsystem.power;

import org.galvirio.ccs.drivers.keithley.N6487;

public class N6487Device extends PowerDevice {

    public N6487Device() {
        super("Keithley N6487 PS", new N6487(), 1, 0, 0);
    }

}
