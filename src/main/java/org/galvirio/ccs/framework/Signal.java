package org.galvirio.ccs.framework;

/** A signal sent to the components of an agent. */
public class Signal {

    private final SignalLevel level;

    public Signal(SignalLevel level) {
        this.level = level;
    }

    public SignalLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "Signal " + level;
    }
}
