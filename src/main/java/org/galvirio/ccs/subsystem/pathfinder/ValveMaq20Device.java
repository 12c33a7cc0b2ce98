package org.galvirio.ccs.subsystem.pathfinder;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.dataforth.Maq20Discrete;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20Device;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.refrig.constants.ValvePosnState;
import org.galvirio.ccs.subsystem.refrig.constants.ValveSetState;

/**
 * The MAQ20 system working the heat exchanger valves (its HexValve children) on the lines of
 * its discrete module {@code modIndex} (0 unless set).
 */
public class ValveMaq20Device extends Maq20Device {

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private final List<HexValve> valves = new ArrayList<>();

    private int modIndex;

    private Maq20Discrete module() throws DriverException {
        ModuleData d = getModuleData(modIndex);
        if (d == null || d.maqDisc == null) {
            throw new DriverException("Discrete module " + modIndex + " not connected");
        }
        return d.maqDisc;
    }

    /** Sets the valves to the states asked for. */
    public void setValves() throws VacuumException {
        try {
            for (HexValve v : valves) {
                ValveSetState r = v.getRequest();
                if (r != null) {
                    module().writeDiscOut(v.getLine(), r == ValveSetState.OPEN ? 1 : 0);
                }
            }
        } catch (DriverException e) {
            throw new VacuumException(e);
        }
    }

    /** Reads the valves' set states back from their output lines; OFFLINE when they cannot be read. */
    public void getSetValves() {
        for (HexValve v : valves) {
            try {
                v.setSetState(module().readDiscOut(v.getLine()) != 0 ? ValveSetState.OPEN : ValveSetState.SHUT);
            } catch (DriverException e) {
                v.setSetState(ValveSetState.OFFLINE);
            }
        }
    }

    /** Reads the valves' positions from their limit switches; OFFLINE when they cannot be read. */
    public void readPositions() {
        for (HexValve v : valves) {
            try {
                boolean open = module().readDiscIn(v.getOpenLine()) != 0, shut = module().readDiscIn(v.getShutLine()) != 0;
                v.setPosnState(open ? (shut ? ValvePosnState.BOTH : ValvePosnState.OPEN) : shut ? ValvePosnState.SHUT : ValvePosnState.NONE);
            } catch (DriverException e) {
                v.setPosnState(ValvePosnState.OFFLINE);
            }
        }
    }
}
