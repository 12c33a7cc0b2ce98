// Stand-in for the switch devices of the utility test rigs (the BFR relay board and the 24 V and
// 48 V PDUs, which can't be had here): numbered switches kept in memory, all off at the start.
// Switch -1 is a PDU's main switch. "type" is its device number in the agent (purge and UT tests:
// 0 BFR, 1 24 V PDU, 2 48 V PDU; utility trunk: 0 BFR, 1 48 V PDU).
package org.galvirio.ccs.stubs.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.subsystem.utility.SwitchControl;

public class SwitchBox implements SwitchControl {

    private int type;
    private final Map<Integer, Boolean> switches = new ConcurrentHashMap<>();

    @Override
    public int getSwitchDevice() {
        return type;
    }

    @Override
    public void switchOn(int switchNumber) {
        switches.put(switchNumber, true);
    }

    @Override
    public void switchOff(int switchNumber) {
        switches.put(switchNumber, false);
    }

    @Override
    public Boolean isSwitchOn(int switchNumber) {
        return switches.getOrDefault(switchNumber, false);
    }
}
