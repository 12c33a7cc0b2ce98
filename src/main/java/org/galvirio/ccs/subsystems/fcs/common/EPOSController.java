package org.galvirio.ccs.subsystems.fcs.common;

import java.util.Map;

import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.ControlWord;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposMode;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposParameter;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposState;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * An EPOS motor controller: its drive state machine, modes, position, current and the
 * parameters of its dictionary.
 */
public interface EPOSController extends PieceOfHardware, AlertRaiser {

    /** How long homing may take, in ms. */
    long HOMING_TIMEOUT = 3000;

    String getPath();

    /** The status word as last read or received. */
    int getStatusWord();

    int readStatusWord();

    void updateStatusWord();

    /** Updates the drive state from the status word read from the controller. */
    void updateEposState();

    /** Updates the drive state from the given status word. */
    void updateEposState(int statusWord);

    EposState getEposState();

    default boolean isInState(EposState state) {
        return getEposState() == state;
    }

    void writeControlWord(int controlWord);

    default void writeControlWord(ControlWord controlWord) {
        writeControlWord(controlWord.getValue());
    }

    EposMode readMode();

    void changeMode(EposMode mode);

    /** The mode as last changed or read. */
    EposMode getMode();

    default boolean isInMode(EposMode mode) {
        return readMode() == mode;
    }

    default void checkEposMode(EposMode mode) {
        EposMode actual = readMode();
        if (actual != mode) {
            throw new FcsHardwareException(getName() + " is in mode " + actual + " instead of " + mode);
        }
    }

    void goToOperationEnable();

    void goToSwitchOnDisabled();

    void enable();

    boolean isEnabled();

    void disableVoltage();

    void disableOperation();

    void shutdownController();

    void switchOnEnableOperation();

    void quickStop();

    /** Stops the motion in progress. */
    void stopAction();

    void faultReset();

    /** Checks that the controller is not in fault, and publishes its state. */
    void checkFault();

    void checkFault(boolean withPublication);

    void writeTargetPosition(int position);

    int readPosition();

    /** The position as last read or received. */
    int getPosition();

    void setPosition(int position);

    int readSSIPosition();

    int readCurrent();

    void writeCurrent(int current);

    /** Enables the controller, then sends it the current. */
    default void enableAndWriteCurrent(int current) {
        enable();
        writeCurrent(current);
    }

    /** Switches the controller's power stage off. */
    default void off() {
        goToSwitchOnDisabled();
    }

    int getCurrent();

    int getAverageCurrent();

    int getVelocity();

    int getFollowingError();

    int readControllerStructure();

    long readParameter(EposParameter parameter);

    void writeParameter(EposParameter parameter, int value);

    long readParameter(EPOSEnumerations.Parameter parameter);

    void writeParameter(EPOSEnumerations.Parameter parameter, int value);

    /** Writes parameters given by their names. */
    void writeParameters(Map<String, Integer> parameters);

    /** Writes the configured parameters of the mode. */
    void writeParameters(EposMode mode);

    String readParametersForMode(EposMode mode);

    /** Checks that the controller holds the configured parameters of the mode. */
    void checkParameters(EposMode mode);

    boolean isParametersOK();

    long getProfileVelocity();

    long getProfileAcceleration();

    long getProfileDeceleration();

    long readProfileVelocity();

    long readProfileAcceleration();

    long readProfileDeceleration();

    void changeProfileVelocity(long value);

    void changeProfileAcceleration(long value);

    void changeProfileDeceleration(long value);

    int getErrorHistoryNB();

    int readErrorRegister();

    void updateErrorHistory();

    String updateAndDisplayErrorHistory();

    /** Enables the controller and moves it by the given distance from its position. */
    void enableAndWriteRelativePosition(int distance);

    /** Whether the controller has its absolute position (status word bit 15). */
    default boolean checkHomingStatusOnController() {
        return ((readStatusWord() >> 15) & 1) == 1;
    }

    /** Waits for the end of homing (status word bits 10 and 12). */
    default void checkHomingDone() {
        long end = System.currentTimeMillis() + HOMING_TIMEOUT;
        while (((readStatusWord() >> 10) & 0x5) != 0x5) {
            if (System.currentTimeMillis() > end) {
                throw new FcsHardwareException(getName() + " homing not done after " + HOMING_TIMEOUT + " ms");
            }
            FcsUtils.sleep(10, getName());
        }
    }

    /** Whether the target position or current is reached (status word bit 10). */
    default boolean isTargetReached() {
        return ((readStatusWord() >> 10) & 1) == 1;
    }

    /** Makes the actual position the given one, by homing on the actual position. */
    default void defineAbsolutePosition(int position) {
        changeMode(EposMode.HOMING);
        writeParameter(EposParameter.HomePosition, position);
        writeParameter(EposParameter.HomingMethod, 35);
        goToOperationEnable();
        writeControlWord(ControlWord.ABSOLUTE_POSITION);
        checkHomingDone();
    }

    void publishDataDuringMotion();

    /**
     * The value of a parameter read from the controller, signed as the parameter's type is: a
     * signed parameter of 1, 2 or 4 bytes comes back negative when its sign bit is set.
     */
    static long convertEPOSValue(EposParameter parameter, long value, String controllerName) {
        if (!parameter.isSigned()) {
            return value;
        }
        switch (parameter.getSize()) {
            case 1:
                return (byte) value;
            case 2:
                return (short) value;
            case 4:
                return (int) value;
            default:
                throw new IllegalArgumentException(controllerName + ": no signed parameter of " + parameter.getSize() + " bytes");
        }
    }
}
