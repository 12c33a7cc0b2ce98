package org.galvirio.ccs.subsystem.pathfinder;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * The PathFinder's vacuum PLC: that of the vacuum subsystem, with its latches 0 to 7 and its
 * conditions 0 to 15.
 */
public class VacPlutoDevice extends org.galvirio.ccs.subsystem.vacuum.VacPlutoDevice {

    public Iterable<Integer> getLatchIds() {
        return ids(8);
    }

    public Iterable<Integer> getConditionIds() {
        return ids(16);
    }

    private static List<Integer> ids(int count) {
        return IntStream.range(0, count).boxed().collect(Collectors.toList());
    }

    public void setSwitchOn(int sw, boolean on) throws DriverException {
        setSwitch(sw, on);
    }
}
