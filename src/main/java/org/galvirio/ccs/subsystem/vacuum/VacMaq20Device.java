/*
 * Controls a Maq20 data acquisition unit through two discrete child modules: one drives relay
 * lines used as switches, and the other reads valve limit switches. initDevice picks the two
 * modules out of the child list by module index and refuses to start unless both are found. The
 * switch methods and state queries then use those modules directly. Each foreline valve's state
 * comes from a pair of limit inputs decoded into a DeviceState, and readChannel reports that
 * state's ordinal.
 */
package org.galvirio.ccs.subsystem.vacuum;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20Device;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20DiscControl;
import org.galvirio.ccs.subsystem.vacuum.constants.DeviceState;
import org.galvirio.ccs.subsystem.vacuum.constants.Switches;

/**
 * Device class for management of Maq20 modules and channels.
 */
public class VacMaq20Device extends Maq20Device implements SwitchDevice {

    // Switch indices for the local subsystem
    public static final int SW_INST_FTPP_VALVE = 0;
    public static final int SW_INST_FTH_VALVE = 1;
    public static final int SW_INST_L3H_VALVE = 2;
    public static final int SW_INST_L3LF_VALVE = 3;
    public static final int SW_INST_FLINE_VALVE = 4;
    public static final int SW_CRYO_FLINE_VALVE = 5;
    public static final int SW_HX_FLINE_VALVE = 6;
    /**
     * Count of the seven switch indices, 0 to 6, defined above.
     */
    public static final int NUM_SWITCHES = 7;

    // Limit switch input channels of the foreline valves
    public static final int CRYO_FLINE_VALVE_OPEN = 0;
    /**
     * Each valve has one input for its open end stop and one for its closed end stop; the state
     * methods below read each pair together.
     */
    public static final int CRYO_FLINE_VALVE_CLOSED = 1;
    public static final int HX_FLINE_VALVE_OPEN = 3;
    public static final int HX_FLINE_VALVE_CLOSED = 4;

    // Control modules, and valve state constants
    public static final int RELAY_MODID = 0;
    /**
     * initDevice compares these with each child's getModIndex to find the relay module and the
     * limit switch module.
     */
    public static final int VALVE_POSITIONS_MODID = 1;
    public static final int VALVE_OFFLINE = -1;
    public static final int VALVE_TRANSIT = -2;
    public static final int VALVE_ERROR = -5;
    public static final int VALVE_CLOSED = 0;
    public static final int VALVE_OPEN = 1;

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    protected List<Maq20DiscControl> maqCtrlDiscList = new ArrayList<>();
    protected Maq20DiscControl maqRly = null;  // relay module
    protected Maq20DiscControl maqValves = null;  // valve position limit switch module

    private static final Logger LOG = Logger.getLogger(VacMaq20Device.class.getName());

    @Override
    protected void initDevice() {
        super.initDevice();

        // When two children share a module index, the later one in the list wins; children with
        // any other index are ignored.
        for (Maq20DiscControl maq : maqCtrlDiscList) {
            if (maq.getModIndex() == RELAY_MODID) {
                maqRly = maq;
            } else if (maq.getModIndex() == VALVE_POSITIONS_MODID) {
                maqValves = maq;
            }
        }

        // Both modules are required, because setSwitch, isSwitchOn and every limit switch query
        // use them without null checks.
        if (maqRly == null) {
            throw new RuntimeException(this.path + ": Child Maq20DiscControl relay module node has not been defined");
        }
        if (maqValves == null) {
            throw new RuntimeException(this.path + ": Child Maq20Device valve limit switch module node has not been defined");
        }

    }

// SwitchDevice methods ---
    @Override
    public int getSwitchDevice() {
        return Switches.DEVC_MAQ20;
    }

    @Override
    public void setSwitch(int sw, boolean on) throws DriverException {
        // Channels below 256 go to the relay module. A channel of 256 or more is rejected with a
        // RuntimeException, not a DriverException, so callers that catch only DriverException will
        // not catch it.
        if (sw < 256) {
            this.maqRly.setLineOn(sw, on);
        } else {
            throw new RuntimeException(this.path + ": ERROR! tried to set the state of a valve limit switch.");
        }
    }

    @Override
    public Boolean isSwitchOn(int sw) {
        return maqRly.isLineOn(sw);
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the limit switch state", level = 0)
    public Boolean isLimitSwitchOn(int sw) {
        // Keeps the low three bits, so channel numbers wrap into 0 to 7; for example, 11 reads
        // input 3.
        int isw = sw & 0x7;
        return maqValves.isInputOn(isw);
    }

    public double readChannel(Channel ch) {
        double value = Double.NaN;

        // HW channel 0 is the cryo foreline valve state, 1 is the HX foreline valve state
        if (isOnline()) {
            // There is no default case, so any other hardware channel returns NaN, the same value
            // an offline device returns.
            switch (ch.getHwChan()) {
                case 0:
                    value = getCryoLimitSwitchStateID();
                    break;
                case 1:
                    value = getHxLimitSwitchStateID();
                    break;
            }

        }

        return value;
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the cryo foreline limit switch state as a string", level = 0)
    public String getCryoLimitSwitchStateString() {
        return (getCryoLimitSwitchState().name());
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the cryo foreline limit switch state as an integer", level = 0)
    public Integer getCryoLimitSwitchStateID() {

        DeviceState vstate = getCryoLimitSwitchState();
        // The ordinal follows the order in which DeviceState declares its constants, so reordering
        // them changes the numbers reported.
        return vstate.ordinal();
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the HX foreline limit switch state as an integer", level = 0)
    public Integer getHxLimitSwitchStateID() {
        DeviceState vstate = getHxLimitSwitchState();
        return vstate.ordinal();
    }

    public DeviceState getCryoLimitSwitchState() {
        Boolean openOn = maqValves.isInputOn(CRYO_FLINE_VALVE_OPEN);
        Boolean shutOn = maqValves.isInputOn(CRYO_FLINE_VALVE_CLOSED);
        // A null from either input means the state cannot be decided, and it is reported as
        // OFFLINE.
        if ((openOn == null) || (shutOn == null)) {
            return DeviceState.OFFLINE;
        }
        Integer openValue = openOn ? 1 : 0;
        Integer shutValue = shutOn ? 1 : 0;

        // Open on with closed off gives OPEN, both on gives ERROR, closed on alone gives SHUT, and
        // neither on gives TRANSIT.
        return openValue == 1 ? (shutValue == 0 ? DeviceState.OPEN : DeviceState.ERROR)
                : (shutValue == 1 ? DeviceState.SHUT : DeviceState.TRANSIT);
    }

    @Command(type = Command.CommandType.QUERY, description = "Get the hx foreline limit switch state as a string", level = 0)
    public String getHxLimitSwitchStateString() {
        return (getHxLimitSwitchState().name());
    }

    public DeviceState getHxLimitSwitchState() {
        Boolean openOn = maqValves.isInputOn(HX_FLINE_VALVE_OPEN);
        Boolean shutOn = maqValves.isInputOn(HX_FLINE_VALVE_CLOSED);
        if ((openOn == null) || (shutOn == null)) {
            return DeviceState.OFFLINE;
        }
        Integer openValue = openOn ? 1 : 0;
        Integer shutValue = shutOn ? 1 : 0;

        // Same decoding as for the cryo valve, applied to inputs 3 and 4.
        return openValue == 1 ? (shutValue == 0 ? DeviceState.OPEN : DeviceState.ERROR)
                : (shutValue == 1 ? DeviceState.SHUT : DeviceState.TRANSIT);
    }

}
