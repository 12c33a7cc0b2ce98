package org.galvirio.ccs.subsystem.refrig;

import org.galvirio.ccs.subsystem.common.devices.pluto.PlutoDevice;

/**
 * PLUTO device with a fixed number of areas.
 * @see PlutoDevice
 */

public class ProtPlutoDevice extends PlutoDevice {

    private static final int NUM_AREAS = 30;

    /**
     * Every instance is built with the same fixed area count.
     */
    public ProtPlutoDevice() {
        super(NUM_AREAS);
    }
}
