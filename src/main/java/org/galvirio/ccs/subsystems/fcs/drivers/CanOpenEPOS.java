/*
 * Drives an EPOS controller by SDO reads and writes through CanOpenDevice, keeping what it last
 * read in volatile fields that publishData packs into one status record. State commands write a
 * control word, then read the status word back, so eposState follows each command. Profile
 * velocity, acceleration and deceleration are configured values that writeParameters(mode) writes
 * and checkParameters compares with what the controller holds. checkFault reads the error register
 * and history when the controller is in fault, raises an alarm, publishes and throws.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import java.util.Map;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.ControlWord;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.DictionaryObject;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposMode;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposParameter;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposState;
import org.galvirio.ccs.subsystems.fcs.FcsAlerts;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByEPOSController;
import org.galvirio.ccs.subsystems.fcs.common.EPOSController;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

/**
 * Driver of an EPOS motor controller on the CAN bus, through SDO exchanges with its object
 * dictionary (CiA 402): control word 0x6040, status word 0x6041, modes 0x6060/0x6061, target
 * position 0x607A, actual position 0x6064, current 0x6078 and its set value 0x2030, error
 * register 0x1001 and history 0x1003.
 */
public abstract class CanOpenEPOS extends CanOpenDevice implements EPOSController {

    /**
     * Status word, state and mode hold the values last read or written; nothing refreshes them in
     * the background.
     */
    protected volatile int statusWord;
    /**
     * UNKNOWN until the status word is first read.
     */
    protected volatile EposState eposState = EposState.UNKNOWN;
    /**
     * Null until readMode or changeMode; while null, stopAction writes HALT and parametersFor
     * gives no parameters.
     */
    protected volatile EposMode mode;
    protected volatile int position;
    protected volatile int current;
    /**
     * averageCurrent, velocity and followingError are not assigned in this class; they are
     * published as they stand, 0 unless a subclass sets them.
     */
    protected volatile int averageCurrent;
    protected volatile int velocity;
    protected volatile int followingError;
    /**
     * Configured profile values: the setters change only these fields, while the change methods
     * also write them to the controller.
     */
    protected volatile long profileVelocity;
    protected volatile long profileAcceleration;
    protected volatile long profileDeceleration;
    /** Whether the motor has an encoder that gives its position. */
    protected boolean hasEncoder;
    /** The enabled state of a simulated controller. */
    protected boolean simuEnabled;
    /**
     * Empty until updateErrorHistory, so the last error reads as code 0 and "no error".
     */
    protected int[] errorHistory = new int[0];
    protected int errorRegister;

    @Override
    public void build() {
        // Registers the status class under this device's path, the key under which publishData
        // sends it.
        dataProviderDictionaryService.registerClass(StatusDataPublishedByEPOSController.class, path);
    }

    /**
     * Empty, so unlike CanOpenDevice.init it does not call initModule.
     */
    @Override
    public void init() {
    }

    @Override
    public void initializeAndCheckHardware() {
        super.initializeAndCheckHardware();
        // Read after super has checked that the device answers; the publication made inside super
        // still carries the state held before this read.
        updateEposState();
    }

    @Override
    public int getStatusWord() {
        return statusWord;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the status word.")
    public int readStatusWord() {
        // The mask keeps only the 16 bits of the status word, so the result lies in 0 to 0xFFFF
        // whatever the upper bits of the read.
        statusWord = (int) readSDO(0x6041, 0) & 0xFFFF;
        return statusWord;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Update field statusWord in reading a SDO (readStatusWord)")
    public void updateStatusWord() {
        readStatusWord();
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the status word and update the controller's state.")
    public void updateEposState() {
        updateEposState(readStatusWord());
    }

    @Override
    public void updateEposState(int statusWord) {
        eposState = EposState.fromStatusWord(statusWord);
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "The state of the controller as last read.")
    public EposState getEposState() {
        return eposState;
    }

    public boolean isInError() {
        return eposState == EposState.FAULT;
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 3, description = "Write the control word.")
    public void writeControlWord(int controlWord) {
        writeSDO(0x6040, 0, 2, controlWord);
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the mode of operation.")
    public EposMode readMode() {
        // The cast keeps the low 8 bits as a signed byte, so a raw 0xFF is looked up as code -1.
        mode = EposMode.fromCode((byte) readSDO(0x6061, 0));
        return mode;
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Change the mode of operation.")
    public void changeMode(EposMode newMode) {
        writeSDO(0x6060, 0, 1, newMode.getCode());
        // Set only once the write has returned, without reading 0x6061 back; if the write throws,
        // the old mode stays.
        mode = newMode;
    }

    @Override
    public EposMode getMode() {
        return mode;
    }

    /**
     * Reading the status word right after the write makes eposState show the state the command led
     * to.
     */
    private void control(ControlWord cw) {
        writeControlWord(cw);
        updateEposState();
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Enable the controller: state OPERATION_ENABLE.")
    public void goToOperationEnable() {
        // Starts from the state read now, not the cached one: under CiA 402 a controller in FAULT
        // needs a fault reset, leading to SWITCH_ON_DISABLED, before it accepts the steps below.
        updateEposState();
        if (eposState == EposState.FAULT) {
            faultReset();
        }
        // SHUTDOWN brings the controller to ready-to-switch-on, from which
        // SWITCH_ON_ENABLE_OPERATION reaches OPERATION_ENABLE; the state is read only after the
        // second write, and any other state then fails the call.
        writeControlWord(ControlWord.SHUTDOWN);
        control(ControlWord.SWITCH_ON_ENABLE_OPERATION);
        if (eposState != EposState.OPERATION_ENABLE) {
            throw new FcsHardwareException(name + " could not be enabled: state is " + eposState);
        }
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Disable the controller: state SWITCH_ON_DISABLED.")
    public void goToSwitchOnDisabled() {
        // Under CiA 402, disable voltage leads from the switched-on and enabled states to
        // SWITCH_ON_DISABLED.
        disableVoltage();
    }

    @Override
    public void enable() {
        goToOperationEnable();
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the controller is enabled.")
    public boolean isEnabled() {
        // Reads the status word on each call instead of using the cached state.
        updateEposState();
        return eposState == EposState.OPERATION_ENABLE;
    }

    @Override
    public void disableVoltage() {
        control(ControlWord.DISABLE_VOLTAGE);
    }

    @Override
    public void disableOperation() {
        control(ControlWord.DISABLE_OPERATION);
    }

    @Override
    public void shutdownController() {
        control(ControlWord.SHUTDOWN);
    }

    @Override
    public void switchOnEnableOperation() {
        control(ControlWord.SWITCH_ON_ENABLE_OPERATION);
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Quick stop of the motion.")
    public void quickStop() {
        control(ControlWord.QUICK_STOP);
    }

    @Override
    public void stopAction() {
        // In CURRENT mode the motor stops by setting its current to 0; in other modes, or while
        // mode is null, HALT is written; the state is not read back.
        if (mode == EposMode.CURRENT) {
            writeCurrent(0);
        } else {
            writeControlWord(ControlWord.HALT);
        }
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Reset the fault of the controller.")
    public void faultReset() {
        control(ControlWord.FAULT_RESET);
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Check if the Controller is in fault.")
    public void checkFault() {
        checkFault(true);
    }

    @Override
    public void checkFault(boolean withPublication) {
        // On fault the history is read before the alarm so its message and the published status
        // name the last error; the exception comes last so the alarm and publication happen first.
        updateEposState();
        if (eposState == EposState.FAULT) {
            updateErrorHistory();
            raiseAlarm(FcsAlerts.IN_FAULT, name + " is in fault: " + getLastErrorName(), name);
        }
        // With withPublication false nothing is published, even on fault.
        if (withPublication) {
            publishData();
        }
        if (eposState == EposState.FAULT) {
            throw new FcsHardwareException(name + " is in fault: " + getLastErrorName());
        }
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "In PROFILE_POSITION mode this methods set the target position.")
    public void writeTargetPosition(int targetPosition) {
        writeSDO(0x607A, 0, 4, targetPosition);
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the actual position.")
    public int readPosition() {
        // Position is a signed 32-bit count; the long read is narrowed to int.
        position = (int) readSDO(0x6064, 0);
        return position;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "The position as last read or received.")
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the position of the SSI encoder.")
    public int readSSIPosition() {
        // Only returned, not stored in position.
        return (int) readSDO(0x2211, 3);
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the actual current.")
    public int readCurrent() {
        // Current is signed 16-bit: a raw 0xFFF6 becomes -10.
        current = (short) readSDO(0x6078, 0);
        return current;
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "In CURRENT mode, write the current to reach.")
    public void writeCurrent(int value) {
        // Writes the set value; the cached current changes only on readCurrent.
        writeSDO(0x2030, 0, 2, value);
    }

    @Override
    public int getCurrent() {
        return current;
    }

    @Override
    public int getAverageCurrent() {
        return averageCurrent;
    }

    @Override
    public int getVelocity() {
        return velocity;
    }

    @Override
    public int getFollowingError() {
        return followingError;
    }

    @Override
    public int readControllerStructure() {
        return (int) readSDO(0x2220, 0);
    }

    private long read(DictionaryObject p) {
        return readSDO(p.getIndex(), p.getSubindex());
    }

    @Override
    public long readParameter(EposParameter parameter) {
        // This overload converts the raw read through EPOSController.convertEPOSValue; the
        // Parameter overload below returns it raw.
        return EPOSController.convertEPOSValue(parameter, read(parameter), name);
    }

    @Override
    public void writeParameter(EposParameter parameter, int value) {
        writeSDO(parameter.getIndex(), parameter.getSubindex(), parameter.getSize(), value);
    }

    @Override
    public long readParameter(EPOSEnumerations.Parameter parameter) {
        return read(parameter);
    }

    @Override
    public void writeParameter(EPOSEnumerations.Parameter parameter, int value) {
        writeSDO(parameter.getIndex(), parameter.getSubindex(), parameter.getSize(), value);
    }

    @Override
    public void writeParameters(Map<String, Integer> parameters) {
        // Each name is tried as an EposParameter, then as a Parameter; a name that is neither
        // throws from the second valueOf and stops the loop, leaving the entries visited before it
        // written.
        parameters.forEach((n, v) -> {
            try {
                writeParameter(EposParameter.valueOf(n), v);
            } catch (IllegalArgumentException ex) {
                writeParameter(EPOSEnumerations.Parameter.valueOf(n), v);
            }
        });
    }

    /** The configured parameters of the mode, as the controller should hold them. */
    private Map<EposParameter, Long> parametersFor(EposMode aMode) {
        // Only PROFILE_POSITION has parameters here; any other mode, or null, gives an empty map,
        // so writing does nothing and checking passes.
        if (aMode == EposMode.PROFILE_POSITION) {
            return Map.of(EposParameter.ProfileVelocity, profileVelocity, EposParameter.ProfileAcceleration, profileAcceleration,
                    EposParameter.ProfileDeceleration, profileDeceleration);
        }
        return Map.of();
    }

    @Override
    public void writeParameters(EposMode aMode) {
        // The Long is unboxed, then narrowed to the int that writeParameter takes.
        parametersFor(aMode).forEach((p, v) -> writeParameter(p, (int) (long) v));
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the parameters of a mode.")
    public String readParametersForMode(EposMode aMode) {
        StringBuilder sb = new StringBuilder(name);
        parametersFor(aMode).keySet().forEach(p -> sb.append(' ').append(p).append('=').append(readParameter(p)));
        return sb.toString();
    }

    @Override
    public void checkParameters(EposMode aMode) {
        parametersFor(aMode).forEach((p, v) -> {
            // The read goes through convertEPOSValue before the comparison, which unboxes v and so
            // compares numbers; the first mismatch throws and the remaining parameters are not
            // checked.
            long read = readParameter(p);
            if (read != v) {
                throw new FcsHardwareException(name + ": " + p + " is " + read + " instead of " + v);
            }
        });
    }

    @Override
    public boolean isParametersOK() {
        try {
            // Uses the cached mode; any FcsHardwareException, from a mismatch or raised by a read,
            // gives false.
            checkParameters(mode);
            return true;
        } catch (FcsHardwareException ex) {
            return false;
        }
    }

    @Override
    public long getProfileVelocity() {
        return profileVelocity;
    }

    public void setProfileVelocity(long profileVelocity) {
        this.profileVelocity = profileVelocity;
    }

    @Override
    public long getProfileAcceleration() {
        return profileAcceleration;
    }

    public void setProfileAcceleration(long profileAcceleration) {
        this.profileAcceleration = profileAcceleration;
    }

    @Override
    public long getProfileDeceleration() {
        return profileDeceleration;
    }

    public void setProfileDeceleration(long profileDeceleration) {
        this.profileDeceleration = profileDeceleration;
    }

    @Override
    public long readProfileVelocity() {
        return readParameter(EposParameter.ProfileVelocity);
    }

    @Override
    public long readProfileAcceleration() {
        return readParameter(EposParameter.ProfileAcceleration);
    }

    @Override
    public long readProfileDeceleration() {
        return readParameter(EposParameter.ProfileDeceleration);
    }

    @Override
    public void changeProfileVelocity(long value) {
        // Written first, so the field changes only if the write returns; the same holds for the
        // two methods below.
        writeParameter(EposParameter.ProfileVelocity, (int) value);
        profileVelocity = value;
    }

    @Override
    public void changeProfileAcceleration(long value) {
        writeParameter(EposParameter.ProfileAcceleration, (int) value);
        profileAcceleration = value;
    }

    @Override
    public void changeProfileDeceleration(long value) {
        writeParameter(EposParameter.ProfileDeceleration, (int) value);
        profileDeceleration = value;
    }

    @Override
    public int getErrorHistoryNB() {
        return errorHistory.length;
    }

    @Override
    public int readErrorRegister() {
        errorRegister = (int) readSDO(0x1001, 0);
        return errorRegister;
    }

    public String getErrorRegister() {
        return "0x" + Integer.toHexString(errorRegister);
    }

    @Override
    public void updateErrorHistory() {
        readErrorRegister();
        // Subindex 0 of 0x1003 holds the number of entries and subindexes 1 to n the entries,
        // newest first under CiA 301, which is why index 0 is taken as the last error; with n = 0
        // the history becomes empty, and the new array replaces the old only once filled.
        int n = (int) readSDO(0x1003, 0);
        int[] history = new int[n];
        for (int i = 0; i < n; i++) {
            history[i] = (int) readSDO(0x1003, i + 1);
        }
        errorHistory = history;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read and display the error history.")
    public String updateAndDisplayErrorHistory() {
        updateErrorHistory();
        StringBuilder sb = new StringBuilder(name + " error register=" + getErrorRegister());
        for (int code : errorHistory) {
            sb.append('\n').append(errorName(code));
        }
        return sb.toString();
    }

    /** The code of the last error, or 0. */
    public int getLastErrorCode() {
        return errorHistory.length == 0 ? 0 : errorHistory[0];
    }

    public String getLastErrorName() {
        return errorHistory.length == 0 ? "no error" : errorName(errorHistory[0]);
    }

    /** The class of an error code (CiA 301) and the code. */
    private static String errorName(int code) {
        // The low 16 bits hold the error code and its top 4 bits the class: 0x3210 >> 12 = 3 gives
        // "voltage error 0x3210"; classes not listed print as plain "error".
        int c = code & 0xFFFF;
        String kind;
        switch (c >> 12) {
            case 0x1: kind = "generic error"; break;
            case 0x2: kind = "current error"; break;
            case 0x3: kind = "voltage error"; break;
            case 0x4: kind = "temperature error"; break;
            case 0x5: kind = "device hardware error"; break;
            case 0x6: kind = "device software error"; break;
            case 0x8: kind = "communication or motion error"; break;
            case 0xF: kind = "device specific error"; break;
            default: kind = "error";
        }
        return String.format("%s 0x%04X", kind, c);
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 3, description = "Enable controller and go to relative position. Doesn't check condition. DANGER !!!! ")
    public void enableAndWriteRelativePosition(int distance) {
        // The controller is enabled, put in PROFILE_POSITION and given the target before the
        // control word starts the relative move; the call returns without waiting for the move or
        // checking for faults.
        enable();
        changeMode(EposMode.PROFILE_POSITION);
        writeTargetPosition(distance);
        writeControlWord(ControlWord.RELATIVE_POSITION_AND_MOVE);
    }

    /** The status of the controller, from the values last read or received. */
    public StatusDataPublishedByEPOSController createStatusDataPublishedByEPOSController() {
        // Built from cached fields only, with no bus reads; fields never read or set show their
        // initial values.
        StatusDataPublishedByEPOSController status = new StatusDataPublishedByEPOSController(booted, initialized, isInError(),
                getErrorRegister(), getErrorHistoryNB(), getLastErrorCode(), getLastErrorName());
        status.setMode(mode);
        status.setState(eposState);
        status.setCurrent(current);
        status.setAverageCurrent(averageCurrent);
        status.setPosition(position);
        status.setVelocity(velocity);
        status.setFollowingError(followingError);
        status.setProfileVelocity(profileVelocity);
        status.setProfileAcceleration(profileAcceleration);
        status.setProfileDeceleration(profileDeceleration);
        return status;
    }

    @Override
    public void publishData() {
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, createStatusDataPublishedByEPOSController()));
    }

    @Override
    public void publishDataDuringMotion() {
        // Here the same as publishData.
        publishData();
    }
}
