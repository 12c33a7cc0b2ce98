/*
 * Simulates analog channel I/O in memory: each value written to a channel is kept in a map and
 * returned by later reads of that channel.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20AnalogControl;

public class SimMaq20AnalogControl extends Maq20AnalogControl {

    private final Map<Integer,Double> chanMap = new HashMap<>();

    public void init() {
    }

    public void initialize() {
    }

    public void close() {
    }

    @Override
    public void writeValue(int chan, double value) {
        chanMap.put(chan, value);
    }

    @Override
    public double readValue(int chan) {
        // Channels never written read as 0.0.
        return chanMap.getOrDefault(chan, 0.0);
    }

    public int getModIndex() {
        return 0;
    }

}
