/*
 * Adapts a TwisTorr turbo-pump controller to the two-switch SwitchDevice interface: switch 0
 * starts or stops the pump and switch 1 pulses or closes the vent valve. Reads go through
 * getDeviceState, which translates the controller's pump status into DeviceState. They also go
 * through getVentValveOpenState. Both return null when the driver throws, and isSwitchOn passes
 * that null on. Static maps also link register names to the driver's boolean and numeric command
 * enums.
 */
package org.galvirio.ccs.subsystem.vacuum;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.twistorr.TwisTorr;
import org.galvirio.ccs.subsystem.common.devices.turbopump.TwisTorrDevice;
import org.galvirio.ccs.subsystem.vacuum.constants.DeviceState;

public class VacTurboDevice extends TwisTorrDevice implements SwitchDevice {

    private static final Logger LOG = Logger.getLogger(VacTurboDevice.class.getName());

    public static final int SW_PUMP = 0;
    public static final int SW_VENT = 1;

    /**
     * Any pump status without an entry here makes getDeviceState return null, the same as a failed
     * read.
     */
    private static final Map<TwisTorr.PumpStatus, DeviceState> turboStateMap = new HashMap<>();

    static {
        turboStateMap.put(TwisTorr.PumpStatus.STOP, DeviceState.STOPPED);
        turboStateMap.put(TwisTorr.PumpStatus.WAIT_INTLK, DeviceState.WAITING);
        turboStateMap.put(TwisTorr.PumpStatus.STARTING, DeviceState.STARTNG);
        turboStateMap.put(TwisTorr.PumpStatus.NORMAL, DeviceState.NORMAL);
        turboStateMap.put(TwisTorr.PumpStatus.BRAKING, DeviceState.BRAKING);
        turboStateMap.put(TwisTorr.PumpStatus.FAIL, DeviceState.FAILED);
        turboStateMap.put(TwisTorr.PumpStatus.AUTO_TUNING, DeviceState.AUTOTUN);
    }

    /**
     * Register names map to boolean controller commands. The key gasType also appears in the
     * numeric map, so each map resolves it to a different command.
     */
    private static final Map<String, TwisTorr.CmndBool> registerBoolMap;

    static {
        registerBoolMap = new HashMap<>();
        registerBoolMap.put("lowSpeedMode", TwisTorr.CmndBool.LOW_SPEED_MODE);
        registerBoolMap.put("softStartMode", TwisTorr.CmndBool.SOFT_START_MODE);
        registerBoolMap.put("interlockType", TwisTorr.CmndBool.INTERLOCK_TYPE);
        registerBoolMap.put("ventvalveByCmnd", TwisTorr.CmndBool.VENTVALVE_BY_CMND);
        registerBoolMap.put("speedReadActive", TwisTorr.CmndBool.SPEED_READ_ACTIVATE);
        registerBoolMap.put("setpointActive", TwisTorr.CmndBool.SETPOINT_ACTIVE);
        registerBoolMap.put("ventvalveType", TwisTorr.CmndBool.VENTVALVE_TYPE);
        registerBoolMap.put("activeStopMode", TwisTorr.CmndBool.ACTIVE_STOP_MODE);
        registerBoolMap.put("waterCooling", TwisTorr.CmndBool.WATER_COOLING);
        registerBoolMap.put("gasType", TwisTorr.CmndBool.GAS_TYPE_ARGON);
    }

    private static final Map<String, TwisTorr.CmndNumeric> registerNumMap;

    static {
        registerNumMap = new HashMap<>();
        registerNumMap.put("setpointType", TwisTorr.CmndNumeric.SETPOINT_TYPE);
        registerNumMap.put("setpointThresh", TwisTorr.CmndNumeric.SETPOINT_THRESH);
        registerNumMap.put("ventDelay", TwisTorr.CmndNumeric.VENT_DELAY);
        registerNumMap.put("rotfreq_set", TwisTorr.CmndNumeric.ROTFREQ_SET);
        registerNumMap.put("rotfreq_low", TwisTorr.CmndNumeric.ROTFREQ_LOW);
        registerNumMap.put("gasType", TwisTorr.CmndNumeric.GAS_TYPE);
    }

    private int deviceId = -1;
    private TwisTorr.CntlrModels model = null;

    /**
     * With a null model name, setModel is not called and model stays null. An unknown name makes
     * valueOf throw IllegalArgumentException before deviceId is stored.
     */
    public VacTurboDevice(int deviceId, String modelName) throws DriverException {
        LOG.fine("modelName = " + modelName);
        if (modelName != null) {
            model = TwisTorr.CntlrModels.valueOf(modelName);
            setModel(model);
        }
        LOG.fine("model = " + model);
        this.deviceId = deviceId;
    }

    @Override
    public int getSwitchDevice() {
        return deviceId;
    }

    /**
     * Switch on for the vent calls a timed pulse, not a plain open. Any switch number other than 0
     * or 1 is only logged, and nothing is sent to the controller.
     */
    @Override
    public void setSwitch(int sw, boolean on) throws DriverException {
        if (sw == SW_PUMP) {
            if (on) {
                startTurboPump();
            } else {
                stopTurboPump();
            }
        } else if (sw == SW_VENT) {
            if (on) {
                timedPulseVentValve();
            } else {
                closeVentValve();
            }
        } else {
            LOG.log(Level.WARNING, String.format("setSwitch(sw=%d, on=%s): invalid argument sw", sw, on));
        }
    }

    @Override
    public Boolean isSwitchOn(int sw) {
        if (sw == SW_PUMP) {
            DeviceState st = getDeviceState();
            // Every known state except STOPPED and BRAKING counts as on. For example, WAITING,
            // STARTNG and FAILED all give true, while an unreadable or unmapped status gives null.
            return st == null ? null : st != DeviceState.STOPPED && st != DeviceState.BRAKING;
        } else if (sw == SW_VENT) {
            return getVentValveOpenState();
        } else {
            LOG.log(Level.WARNING, String.format("isSwitchon(sw=%d): invalid argument sw", sw));
            return null;
        }
    }

    /**
     * A DriverException is swallowed here, so callers see a failed read only as null.
     */
    public DeviceState getDeviceState() {
        try {
            return turboStateMap.get(readTurboStatus());
        } catch (DriverException e) {
            return null;
        }
    }

    /**
     * Returns null rather than throwing, so isSwitchOn can pass an unreadable valve state straight
     * through.
     */
    public Boolean getVentValveOpenState() {
        try {
            return isVentValveOpen();
        } catch (DriverException e) {
            return null;
        }
    }

}
