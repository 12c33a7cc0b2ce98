/*
 * Gathers the state of every named switch, the PLC's latches and conditions, six volume pressures
 * and the pump cart into one VacSysState, and publishes it on the status bus. build schedules
 * publishState as the monitor's state task. init must run before any read, because it indexes the
 * looked-up switch devices by device ID. Every read goes through getVacuumState, which is
 * synchronized because it refills one shared VacSysState; when a PLC is present, the read is
 * passed to plc.readAtOnce. Commands that change hardware publish at once rather than waiting for
 * the next period.
 */
package org.galvirio.ccs.subsystem.vacuum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.subsystem.common.MonitorTaskControl;
import org.galvirio.ccs.subsystem.pathfinder.data.VacuumException;
import org.galvirio.ccs.subsystem.vacuum.constants.ConditionState;
import org.galvirio.ccs.subsystem.vacuum.constants.CryoVacuumState;
import org.galvirio.ccs.subsystem.vacuum.constants.DeviceState;
import org.galvirio.ccs.subsystem.vacuum.constants.HxVacuumState;
import org.galvirio.ccs.subsystem.vacuum.constants.LatchState;
import org.galvirio.ccs.subsystem.vacuum.constants.PLCState;
import org.galvirio.ccs.subsystem.vacuum.constants.SwitchEnable;
import org.galvirio.ccs.subsystem.vacuum.constants.SwitchState;
import org.galvirio.ccs.subsystem.vacuum.constants.Switches;
import org.galvirio.ccs.subsystem.vacuum.data.VacSysState;

/**
 * The vacuum agent: the switches of its switch devices (turbo pumps, ion pumps, PLC, MAQ20
 * relays), the PLC's latches and conditions, the pressures of the channels its description names,
 * and its pump cart. It publishes its state as "VacSysState" at the monitor's publication period.
 */
public class VacuumMain extends Subsystem implements HasLifecycle {

    /**
     * The key under which the state is published.
     */
    public static final String STATE_KEY = "VacSysState";
    private static final String STATE_TASK = "vacuum-state";
    /**
     * In Torr: an unpumped volume at or above this pressure counts as OFF rather than FORELINE.
     */
    private static final double PRESS_ATMOS = 759.0;
    /**
     * Local switch IDs of each volume's ion pumps, used as indices into the switch states of
     * vacState.
     */
    private static final int[] CRYO_ION_PUMPS = {1, 2, 3, 4, 5, 6}, HX_ION_PUMPS = {10, 11};
    private static final int CRYO_TURBO = 0, HX_TURBO = 9, CRYO_TURBO_VENT = 26, HX_TURBO_VENT = 27;
    /**
     * Foreline valve IDs, whose device state comes from the MAQ20 limit switches in updateSwitch.
     */
    private static final int CRYO_FLINE_VALVE = 24, HX_FLINE_VALVE = 25;

    /**
     * Every descendant switch device; init indexes them into switchDevices.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private final List<SwitchDevice> switchDevcList = new ArrayList<>();
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private VacPlutoDevice plc;
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private VacMaq20Device maq20;
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private PumpCart pumpCart;
    /**
     * The path fields below are looked up here; a path with no entry reads as NaN.
     */
    @LookupField(strategy = LookupField.Strategy.DESCENDANTS)
    private final Map<String, Channel> channels = new HashMap<>();

    /**
     * A volume at or below this pressure reports VACUUM whatever its pumps are doing.
     */
    @ConfigurationParameter(category = "Vacuum", units = "Torr", description = "Pressure below which a volume is at vacuum")
    private volatile double pressVacuum = 1.0e-5;

    // The pressure channels, by path
    private String cryoPressChan, cryoTurboPressChan, cryoFlinePressChan;
    private String hxPressChan, hxTurboPressChan, hxFlinePressChan;

    /**
     * Filled in init. If two devices report the same ID, only the one later in the list is kept.
     */
    private final Map<Integer, SwitchDevice> switchDevices = new HashMap<>();
    /**
     * One instance is reused by every read and returned to callers, so a caller holding it sees it
     * change at the next read.
     */
    private final VacSysState vacState = new VacSysState();
    private MonitorTaskControl monitorControl;

    public VacuumMain() {
        super("vacuum", AgentInfo.AgentType.WORKER);
        setAgentProperty("vacuumType", VacuumMain.class.getCanonicalName());
    }

    @Override
    public void build() {
        monitorControl = MonitorTaskControl.createNode(this, "MonitorControl");
        monitorControl.scheduleStateTask(STATE_TASK, this::publishState);
    }

    @Override
    public void init() {
        for (SwitchDevice devc : switchDevcList) {
            switchDevices.put(devc.getSwitchDevice(), devc);
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the vacuum system state")
    public synchronized VacSysState getVacuumState() {
        // The whole read is handed to the PLC's readAtOnce when a PLC exists, and run directly
        // otherwise.
        return plc == null ? readVacuumState() : plc.readAtOnce(this::readVacuumState);
    }

    private VacSysState readVacuumState() {
        vacState.setTickMillis(monitorControl.getPublishPeriod());
        for (int sw = 0; sw < Switches.NUM_SWITCHES; sw++) {
            // IDs with no name are skipped, so their entries keep whatever they already held.
            if (Switches.getName(sw) != null) {
                updateSwitch(sw);
            }
        }
        // No PLC, or a null answer, is reported as OFFLINE.
        Boolean alive = plc == null ? null : plc.isPLCActive();
        vacState.setPlcState(alive == null ? PLCState.OFFLINE : alive ? PLCState.ALIVE : PLCState.DEAD);
        for (int cond = 0; cond < VacSysState.NUM_LATCHES; cond++) {
            Boolean active = plc == null ? null : plc.isLatchActive(cond);
            Boolean latched = plc == null ? null : plc.isLatchLatched(cond);
            // Latched outranks active: latched true gives LATCHED whatever active is; both false
            // gives CLEAR; either unreadable gives OFFLINE.
            vacState.setLatch(cond, active == null || latched == null ? LatchState.OFFLINE
                    : latched ? LatchState.LATCHED : active ? LatchState.ACTIVE : LatchState.CLEAR);
        }
        for (int cond = 0; cond < VacSysState.NUM_CONDITIONS; cond++) {
            Boolean active = plc == null ? null : plc.isConditionActive(cond);
            // An unreadable condition is reported as OFF, which is distinct from NO.
            vacState.setCondition(cond, active == null ? ConditionState.OFF : active ? ConditionState.YES : ConditionState.NO);
        }
        // An unset path or an unknown channel gives NaN, which vacuumState turns into UNKNOWN.
        vacState.setCryoPress(pressure(cryoPressChan));
        vacState.setCryoTurboPress(pressure(cryoTurboPressChan));
        vacState.setCryoFlinePress(pressure(cryoFlinePressChan));
        vacState.setHXPress(pressure(hxPressChan));
        vacState.setHXTurboPress(pressure(hxTurboPressChan));
        vacState.setHXFlinePress(pressure(hxFlinePressChan));
        // This must come after the switch loop, because vacuumState reads the switch states stored
        // above. valueOf throws IllegalArgumentException if the enum has no constant with the
        // returned name.
        vacState.setCryoVacuumState(CryoVacuumState.valueOf(vacuumState(vacState.getCryoPress(), CRYO_ION_PUMPS, CRYO_TURBO)));
        vacState.setHxVacuumState(HxVacuumState.valueOf(vacuumState(vacState.getHXPress(), HX_ION_PUMPS, HX_TURBO)));
        vacState.setCryoTurboPumpSwitchState(vacState.getSwitchState(CRYO_TURBO) == SwitchState.ON);
        vacState.setCryoTurboVentingSwitchState(vacState.getSwitchState(CRYO_TURBO_VENT) == SwitchState.ON);
        vacState.setHXTurboPumpSwitchState(vacState.getSwitchState(HX_TURBO) == SwitchState.ON);
        vacState.setHXTurboVentingSwitchState(vacState.getSwitchState(HX_TURBO_VENT) == SwitchState.ON);
        // Without a MAQ20, the foreline valve fields keep their previous values.
        if (maq20 != null) {
            vacState.setCryoForelineValveStatus(maq20.getCryoLimitSwitchStateString());
            vacState.setHXForelineValveStatus(maq20.getHxLimitSwitchStateString());
        }
        if (pumpCart != null) {
            pumpCart.fillState(vacState);
        }
        return vacState;
    }

    private void updateSwitch(int sw) {
        // An ID whose device was not found gets OFFLINE, enable OFF and a null device state.
        SwitchDevice devc = switchDevices.get(Switches.getDevice(sw));
        // Translates the local ID to that device's channel; for example, ID 12 maps to channel 0.
        int chan = SwitchInfo.getSwitch(sw);
        Boolean on = devc == null ? null : devc.isSwitchOn(chan);
        vacState.setSwitchState(sw, on == null ? SwitchState.OFFLINE : on ? SwitchState.ON : SwitchState.OFF);
        vacState.setSwitchEnable(sw, devc == null ? SwitchEnable.OFF : SwitchEnable.ON);
        DeviceState state = null;
        // Turbo state is used only for the pump channel, so a vent switch on a turbo device falls
        // through every branch and gets a null device state.
        if (devc instanceof VacTurboDevice && chan == VacTurboDevice.SW_PUMP) {
            state = ((VacTurboDevice) devc).getDeviceState();
        } else if (devc instanceof VacPlutoDevice) {
            state = ((VacPlutoDevice) devc).getSwitchState(chan);
        } else if (sw == CRYO_FLINE_VALVE && maq20 != null) {
            state = maq20.getCryoLimitSwitchState();
        } else if (sw == HX_FLINE_VALVE && maq20 != null) {
            state = maq20.getHxLimitSwitchState();
        }
        vacState.setDeviceState(sw, state);
    }

    private double pressure(String chan) {
        Channel ch = chan == null ? null : channels.get(chan);
        return ch == null ? Double.NaN : ch.getValue();
    }

    /** The name of a volume's vacuum state, from its pressure and the state of its pumps. */
    private String vacuumState(double press, int[] ionPumps, int turbo) {
        // A missing pressure gives UNKNOWN before any comparison is made.
        if (Double.isNaN(press)) {
            return "UNKNOWN";
        }
        if (press <= pressVacuum) {
            return "VACUUM";
        }
        // Any ion pump that is on outranks the turbo.
        for (int sw : ionPumps) {
            if (vacState.getSwitchState(sw) == SwitchState.ON) {
                return "ION_ON";
            }
        }
        // Example with pressVacuum 1e-5: 2e-3 Torr with ion pump 3 on gives ION_ON. 5 Torr with no
        // ion pump on and the turbo on gives TURBO_ON. With the turbo off, 5 Torr gives FORELINE
        // because 5 < 759, and 760 Torr gives OFF.
        return vacState.getSwitchState(turbo) == SwitchState.ON ? "TURBO_ON" : press < PRESS_ATMOS ? "FORELINE" : "OFF";
    }

    @Command(type = Command.CommandType.ACTION, description = "Turn a named switch on or off")
    public void setSwitchOn(@Argument(description = "The switch name") String name,
            @Argument(description = "Whether to turn on") boolean on) throws VacuumException {
        int sw = Switches.getId(name);
        SwitchDevice devc = switchDevices.get(Switches.getDevice(sw));
        if (devc == null) {
            throw new VacuumException("Switch " + name + " has no device");
        }
        try {
            // The device is addressed by its own channel, not by the local ID.
            devc.setSwitch(SwitchInfo.getSwitch(sw), on);
        } catch (DriverException e) {
            throw new VacuumException(e);
        } finally {
            // Publishes after both success and failure. The no-device case throws before the try,
            // so it publishes nothing.
            publishState();
        }
    }

    @Command(type = Command.CommandType.ACTION, description = "Clear a PLC latch")
    public void clearLatch(@Argument(description = "The latch number") int cond) throws VacuumException {
        if (plc == null) {
            throw new VacuumException("No PLC");
        }
        // The PLC's clearLatch logs driver errors rather than throwing, so this command still
        // completes and publishes.
        plc.clearLatch(cond);
        publishState();
    }

    @Command(type = Command.CommandType.ACTION, description = "Set the state publication period")
    public void setUpdatePeriod(@Argument(description = "The period (ms)") int value) {
        monitorControl.setPublishPeriod(value);
        // Publishes at once so subscribers see the new tick period without waiting for a period to
        // pass.
        publishState();
    }

    private void publishState() {
        monitorControl.followPublishPeriod();
        // Builds the data through getVacuumState, so a publish is serialized with queries on the
        // shared state.
        publishSubsystemDataOnStatusBus(new KeyValueData(STATE_KEY, getVacuumState()));
    }
}
