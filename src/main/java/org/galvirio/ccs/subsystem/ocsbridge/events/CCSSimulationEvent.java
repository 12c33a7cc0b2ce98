/*
 * Event that carries one integer simulation mode, set once at construction and shown by toString.
 */
package org.galvirio.ccs.subsystem.ocsbridge.events;

import org.galvirio.ccs.bus.annotations.SkipEncoding;

@SkipEncoding
public class CCSSimulationEvent extends CCSEvent {

    /**
     * Final, so the mode never changes after construction; the constructor accepts any int without
     * a range check.
     */
    private final int simulationMode;

    public CCSSimulationEvent(int simulationMode) {
        this.simulationMode = simulationMode;
    }

    public int getSimulationMode() {
        return simulationMode;
    }

    @Override
    public String toString() {
        return "CCSSimulationEvent{" + "simulationMode=" + simulationMode + '}';
    }

}
