/*
 * Base snapshot of a CAN bus device that holds only whether it booted and whether it is
 * initialized, both fixed at construction.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * Status of a device of the CAN bus, published on the status bus.
 */
public class StatusDataPublishedByHardware implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean booted;
    private final boolean initialized;

    public StatusDataPublishedByHardware(boolean booted, boolean initialized) {
        this.booted = booted;
        this.initialized = initialized;
    }

    public boolean isBooted() {
        return booted;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so a subclass without its own toString prints, for
        // example, "StatusDataPublishedByEPOSController[booted=true, initialized=false]".
        return getClass().getSimpleName() + "[booted=" + booted + ", initialized=" + initialized + "]";
    }
}
