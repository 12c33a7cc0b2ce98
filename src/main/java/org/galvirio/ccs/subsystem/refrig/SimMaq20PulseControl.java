/*
 * Gives a pulse control init, initialize and close methods, each with an empty body.
 */
package org.galvirio.ccs.subsystem.refrig;

import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20PulseControl;

public class SimMaq20PulseControl extends Maq20PulseControl {

    public void init() {
    }

    public void initialize() {
    }

    public void close() {
    }
}
