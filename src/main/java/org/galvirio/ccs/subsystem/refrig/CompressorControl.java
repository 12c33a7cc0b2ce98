/*
 * Controls one compressor and assembles its state from the protection PLC's bits and, when
 * present, its drive and valves. Commands write the PLC switch bits, the valve voltages or the
 * drive, after checking their arguments against the name maps and the switches valid for this
 * compressor's type. getState reads all PLC bits inside one readAtOnce call. It then adds the
 * drive-derived switch condition and, for a cold compressor, the valve positions and drive values.
 * Finally it combines the switch, drive and warning flags into one compressor state.
 */
package org.galvirio.ccs.subsystem.refrig;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20AnalogControl;
import org.galvirio.ccs.subsystem.common.devices.pluto.PlutoDevice;
import org.galvirio.ccs.subsystem.refrig.constants.ColdCompValves;
import org.galvirio.ccs.subsystem.refrig.constants.CompSwConds;
import org.galvirio.ccs.subsystem.refrig.constants.CompSwitches;
import org.galvirio.ccs.subsystem.refrig.constants.CompTypes;
import org.galvirio.ccs.subsystem.refrig.constants.CompressorState;
import org.galvirio.ccs.subsystem.refrig.constants.ConditionState;
import org.galvirio.ccs.subsystem.refrig.constants.LatchState;
import org.galvirio.ccs.subsystem.refrig.constants.SwCondState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;
import org.galvirio.ccs.subsystem.refrig.constants.VfdState;
import org.galvirio.ccs.subsystem.refrig.data.ColdCompState;
import org.galvirio.ccs.subsystem.refrig.data.CompState;
import org.galvirio.ccs.subsystem.refrig.data.CryoCompState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigException;

/**
 * A compressor of the refrigeration agent, cold or cryo ({@code type}, see {@link CompTypes}).
 * Its switches, latched errors and running conditions are bits of the protection PLC's data
 * areas from {@code plcArea} on: the switches (bit = switch ID) and the latch reset line (bit
 * 15), the active latches, the latches waiting for a reset, the conditions 0 to 15 and the
 * conditions 16 and 17. A cold compressor also has its drive ({@link A1000Device}) and its
 * valves (a MAQ20 analog control, 10 V fully open) as children.
 */
public class CompressorControl implements HasLifecycle {

    /**
     * Bit of the first data area that drives the latch reset line; resetLatches pulses it.
     */
    private static final int RESET_BIT = 15;
    /**
     * Valve voltage for fully open; positions scale linearly, so 0.25 is written as 2.5 V and 7.5
     * V reads back as 0.75.
     */
    private static final double VALVE_FULL_VOLTS = 10.0;

    @LookupName
    private String name;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private PlutoDevice plc;
    /**
     * Null when no such child exists; the commands that need them then throw RefrigException.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private A1000Device vfd;
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Maq20AnalogControl valves;

    @ConfigurationParameter(isFinal = true, description = "Compressor type: 0 cold, 1 cryo")
    private volatile int type;
    @ConfigurationParameter(isFinal = true, description = "Index among the compressors of its type")
    private volatile int index;
    @ConfigurationParameter(isFinal = true, description = "First of the compressor's five PLC data areas")
    private volatile int plcArea;

    @Override
    public void build() {
        if (vfd != null) {
            vfd.setCompressorName(name);
        }
    }

    public int getType() {
        return type;
    }

    @Command(type = Command.CommandType.ACTION, description = "Switch a compressor switch on or off")
    public void setSwitchOn(@Argument(description = "Switch name") String sw,
            @Argument(description = "Whether on") boolean on) throws RefrigException, DriverException {
        Integer id = CompSwitches.NAME_MAP.get(sw);
        // A fresh state object of this compressor's type supplies the valid switch IDs; a name
        // missing from the map, or a switch not valid for the type, is rejected before any write.
        if (id == null || !newState().getValidSwitches().contains(id)) {
            throw new RefrigException("Invalid switch name for " + name + ": " + sw);
        }
        // The switch ID is the bit number in the first data area.
        plc.writeSwitch(plcArea, id, on);
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the position of a valve")
    public void setValvePosition(@Argument(description = "Valve name") String valve,
            @Argument(description = "Position (fraction open)") double position) throws RefrigException, DriverException {
        Integer id = ColdCompValves.NAME_MAP.get(valve);
        // With no valve child, the name is rejected with the same message.
        if (id == null || valves == null) {
            throw new RefrigException("Invalid valve name for " + name + ": " + valve);
        }
        valves.writeValue(id, VALVE_FULL_VOLTS * position);
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the frequency of the drive")
    public void setVfdFrequency(@Argument(description = "Frequency (Hz)") double freq) throws RefrigException {
        getVfd().setFrequency(freq);
    }

    @Command(type = Command.CommandType.ACTION, description = "Reset a fault of the drive")
    public void resetVfdFault() throws RefrigException {
        getVfd().resetFault();
    }

    @Command(type = Command.CommandType.ACTION, description = "Reset the PLC's latched errors")
    public void resetLatches() throws DriverException {
        // Set then cleared, so the reset line is low again after the pulse.
        plc.writeSwitch(plcArea, RESET_BIT, true);
        plc.writeSwitch(plcArea, RESET_BIT, false);
    }

    private A1000Device getVfd() throws RefrigException {
        if (vfd == null) {
            throw new RefrigException(name + " has no drive");
        }
        return vfd;
    }

    private CompState newState() {
        return type == CompTypes.TYPE_COLD ? new ColdCompState() : new CryoCompState();
    }

    /** The compressor's state, read from its PLC and drive. */
    public CompState getState() throws DriverException {
        CompState cs = newState();
        cs.setName(name);
        cs.setIndex(index);
        // Online is sampled once before reading; when offline, every switch condition and the
        // compressor state are OFFLINE whatever the bits returned.
        boolean online = plc.isOnline();
        // All PLC bits are read in one readAtOnce call; its result is the latch warning flag,
        // which the switch conditions then extend.
        boolean warning = plc.readAtOnce(() -> readPlcBits(cs));
        VfdState vfdState = vfd == null ? null : vfd.getState();
        for (int cond : cs.getValidSwConditions()) {
            SwCondState state = !online ? SwCondState.OFFLINE : SwCondState.CLEAR;
            // Only the drive-state condition depends on the drive: FAULT or OFFLINE make it
            // ACTIVE, ALARM makes it WARNING, and anything else CLEAR; the other conditions are
            // CLEAR while online.
            if (cond == CompSwConds.SWC_VFD_STATE && online) {
                state = vfdState == VfdState.FAULT || vfdState == VfdState.OFFLINE ? SwCondState.ACTIVE
                        : vfdState == VfdState.ALARM ? SwCondState.WARNING : SwCondState.CLEAR;
            }
            cs.setSwConditionState(cond, state);
            warning |= state == SwCondState.ACTIVE || state == SwCondState.WARNING;
        }
        if (cs instanceof ColdCompState) {
            ColdCompState ccs = (ColdCompState) cs;
            for (int valve = 0; valve < ColdCompValves.NUM_VALVES; valve++) {
                ccs.setValvePosition(valve, valves == null ? Double.NaN : valves.readValue(valve) / VALVE_FULL_VOLTS);
            }
            ccs.setVfdState(vfdState);
            ccs.setVfdFrequency(vfd.getFrequency());
        }
        boolean on = cs.getSwitchState(CompSwitches.SW_COMPRESSOR) == SwitchState.ON;
        // With a drive, running means the drive reports RUNNING or REVERSE; without one, the
        // compressor switch being ON counts as running.
        boolean running = vfd == null ? on : vfdState == VfdState.RUNNING || vfdState == VfdState.REVERSE;
        // Example: online, switch ON and drive in ALARM give not running, on, and a warning from
        // the drive condition, so the state is WAIT_WRN.
        cs.setCompressorState(!online ? CompressorState.OFFLINE
                : running ? (warning ? CompressorState.RUN_WRN : CompressorState.RUNNING)
                : on ? (warning ? CompressorState.WAIT_WRN : CompressorState.WAITING)
                : (warning ? CompressorState.STOP_WRN : CompressorState.STOPPED));
        return cs;
    }

    /** Sets the states of the switches, latches and conditions from the PLC; whether a latch warns. */
    private boolean readPlcBits(CompState cs) {
        for (int sw : cs.getValidSwitches()) {
            Boolean on = plc.readSwitch(plcArea, sw);
            cs.setSwitchState(sw, on == null ? SwitchState.OFFLINE : on ? SwitchState.ON : SwitchState.OFF);
        }
        boolean warning = false;
        for (int latch : cs.getValidLatches()) {
            // Area +1 holds active latches and area +2 latches awaiting reset; active wins, a
            // latched-only bit gives WARNING, and a null from either read gives OFFLINE.
            Boolean active = plc.readSwitch(plcArea + 1, latch);
            Boolean latched = plc.readSwitch(plcArea + 2, latch);
            LatchState state = active == null || latched == null ? LatchState.OFFLINE
                    : active ? LatchState.ACTIVE : latched ? LatchState.WARNING : LatchState.CLEAR;
            cs.setLatchState(latch, state);
            warning |= state == LatchState.ACTIVE || state == LatchState.WARNING;
        }
        for (int cond : cs.getValidConditions()) {
            // Conditions 0 to 15 are bits of area +3, and 16 and 17 are bits of area +4; for
            // example, condition 17 is bit 1 of plcArea + 4. An unreadable bit gives OFF.
            Boolean on = plc.readSwitch(plcArea + 3 + cond / 16, cond % 16);
            cs.setConditionState(cond, on == null ? ConditionState.OFF : on ? ConditionState.YES : ConditionState.NO);
        }
        return warning;
    }
}
