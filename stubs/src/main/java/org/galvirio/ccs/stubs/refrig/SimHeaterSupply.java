// Stand-in for the trim heaters' power supply (no supply here): its outputs keep the power set
// on them, and a channel (hwChan the output) reads that power while the output is enabled, 0
// while it is not.
package org.galvirio.ccs.stubs.refrig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.subsystem.refrig.PowerDevice;

public class SimHeaterSupply extends Device implements PowerDevice {

    private final Map<Integer, Double> power = new HashMap<>();
    private final Set<Integer> enabled = new HashSet<>();

    @Override
    protected void initialize() {
        setOnline(true);
        initSensors();
    }

    @Override
    protected int[] checkChannel(Channel ch) {
        return new int[]{0, 0};
    }

    @Override
    protected synchronized double readChannel(Channel ch) {
        return enabled.contains(ch.getHwChan()) ? power.getOrDefault(ch.getHwChan(), 0.0) : 0.0;
    }

    @Override
    public synchronized void setPower(int chan, double watts) {
        power.put(chan, watts);
    }

    @Override
    public synchronized void enableOutput(int chan, boolean enable) {
        if (enable) {
            enabled.add(chan);
        } else {
            enabled.remove(chan);
        }
    }
}
