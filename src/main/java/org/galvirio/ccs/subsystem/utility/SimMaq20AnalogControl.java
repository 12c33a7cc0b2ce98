/*
 * Keeps each channel's last written value in an in-memory map and returns it on read; the
 * lifecycle methods do nothing.
 */
package org.galvirio.ccs.subsystem.utility;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20AnalogControl;

public class SimMaq20AnalogControl extends Maq20AnalogControl {

    private final Map<Integer, Double> chanMap = new HashMap<>();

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
    public double readValue(int i) {
        // A channel that was never written reads as 0.0, and a later write replaces the earlier
        // value.
        return chanMap.getOrDefault(i, 0.0);
    }

    @Override
    public int getModIndex() {
        return 0;
    }
    
}
