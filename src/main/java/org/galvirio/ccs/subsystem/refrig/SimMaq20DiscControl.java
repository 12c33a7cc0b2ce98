/*
 * Simulates discrete lines in memory, storing each channel's on/off state so later queries return
 * what was last set.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20DiscControl;

public class SimMaq20DiscControl extends Maq20DiscControl {

    private final Map<Integer,Boolean> chanMap = new HashMap<>();

    public void init() {
    }

    @Override
    public void setLineOn(int chan, boolean on) {
        chanMap.put(chan, on);
    }

    @Override
    public Boolean isLineOn(int chan) {
        // Lines never set read as off.
        return chanMap.getOrDefault(chan, false);
    }
}
