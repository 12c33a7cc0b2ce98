/*
 * Drives one ONLINE clamp through its EPOS controller and derives its lock state from two pairs of
 * complementary sensors. Each command first refreshes state through the autochanger. It then does
 * nothing when the clamp is already in the goal state, rejects the command, or passes the action
 * to executeAction, whose overrides here start, check, end and abort it. Until homing is done,
 * close and open are current ramps; after openInCurrentModeAndHoming they are profile position
 * moves. Every current sent is kept in sentCurrent, and updateState reports LOCKED only when a
 * closed clamp's sent current equals currentToClamp.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.Persist;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.ControlWord;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposMode;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.MobileItemAction;
import org.galvirio.ccs.subsystems.fcs.common.ControlledBySensors;
import org.galvirio.ccs.subsystems.fcs.common.EPOSController;
import org.galvirio.ccs.subsystems.fcs.common.EPOSControllerWithBrake;
import org.galvirio.ccs.subsystems.fcs.common.MobileItem;
import org.galvirio.ccs.subsystems.fcs.common.MovedByEPOSController;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * An ONLINE clamp of the autochanger, moved by its EPOS controller: closed and opened in
 * profile position mode once homing gave the open position (closed by a ramp of current before),
 * locked and unlocked by a ramp of current in current mode. Its close and open sensors give its state; it is LOCKED when closed
 * with the clamping current sent.
 */
public class AutochangerOnlineClamp extends MobileItem implements MovedByEPOSController, ControlledBySensors {

    private static final Logger FCSLOG = Logger.getLogger(AutochangerOnlineClamp.class.getName());

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Autochanger autochanger;

    /**
     * The only controller used for motion, mode changes, brake handling and homing.
     */
    private final EPOSController controller;
    /**
     * Its on state means CLOSED; published as the lock sensor.
     */
    private final ComplementarySensors closeSensors;
    /**
     * Its on state means OPENED; published as the unlock sensor. Both pairs on at once gives
     * ERROR.
     */
    private final ComplementarySensors openSensors;

    /**
     * Target of the lock ramp. It is also the value updateState compares with sentCurrent, so
     * changing it can turn a LOCKED clamp into CLOSED on the next update.
     */
    @ConfigurationParameter(range = "-7000..7000", description = "Current to lock the ONLINE clamp", category = "autochanger", units = "mA")
    private volatile int currentToClamp = 4992;

    @ConfigurationParameter(range = "-2000..2000", description = "Current to open the ONLINE clamp", category = "autochanger", units = "mA")
    private volatile int currentToOpen = -300;

    @ConfigurationParameter(range = "-3000..3000", description = "First current of the ramp to close the clamp", category = "autochanger", units = "mA")
    private volatile int initialCurrentToClose = 300;

    /**
     * Used as the end of the close ramp and as the start of the open, lock and unlock ramps, so
     * those ramps assume the clamp is holding this current.
     */
    @ConfigurationParameter(range = "-3000..3000", description = "Final current to close the clamp", category = "autochanger", units = "mA")
    private volatile int finalCurrentToClose = 1800;

    @ConfigurationParameter(range = "0..2000", description = "Increment of current to lock in a current ramp", category = "autochanger", units = "mA")
    private volatile int incrementCurrentToClamp = 250;

    @ConfigurationParameter(range = "0..1000", description = "Increment of current to close clamp in a current ramp", category = "autochanger", units = "mA")
    private volatile int incrementCurrentToClose = 250;

    @ConfigurationParameter(range = "0..1000", description = "Increment of current to open clamp in a current ramp", category = "autochanger", units = "mA")
    private volatile int incrementCurrentToOpen = 250;

    @ConfigurationParameter(range = "0..10000", description = "Position of the closed clamp", category = "autochanger", units = "increment")
    private volatile int targetPositionToClose = 2300;

    /**
     * Written as the absolute position at homing, and the profile position target of OPEN
     * afterwards.
     */
    @ConfigurationParameter(range = "-1000..1000", description = "Position of the open clamp, given by homing", category = "autochanger", units = "increment")
    private volatile int targetPositionToOpen = 0;

    /**
     * Sleep between two steps of rampCurrent; with the defaults, the lock ramp goes from 1800 mA
     * toward 4992 mA by 250 mA every 100 ms.
     */
    @ConfigurationParameter(range = "20..1000", description = "Period of the steps of a current ramp", category = "autochanger", units = "millisecond")
    private volatile long rampPeriod = 100;

    /**
     * Timeout passed to executeAction by every motion command.
     */
    @ConfigurationParameter(range = "0..30000", description = "Time for the clamp to move", category = "autochanger", units = "millisecond")
    private volatile long timeoutForMotion = 15000;

    /** The last current sent to the controller, kept across restarts. */
    @Persist
    private volatile int sentCurrent = 0;

    /**
     * Set only by updateState; all the state queries below read this value.
     */
    private volatile LockStatus lockStatus = LockStatus.UNKNOWN;
    /**
     * Chooses between profile position moves and current ramps for CLOSE and OPEN. It is set by
     * openInCurrentModeAndHoming or by updateHomingFromControllerStatusWord.
     */
    private volatile boolean homingDone;
    /**
     * Becomes true only when postStart initializes a booted controller without error.
     */
    private volatile boolean initialized;
    /**
     * Cleared while configureController writes its parameters. If a write throws, it stays false
     * and myDevicesReady reports false.
     */
    private volatile boolean controllerConfigured = true;
    /** Whether the brake is activated at the end of an opening. */
    private volatile boolean brakeAtOpen = true;

    public AutochangerOnlineClamp(EPOSController controller, ComplementarySensors closeSensors, ComplementarySensors openSensors) {
        this.controller = controller;
        this.closeSensors = closeSensors;
        this.openSensors = openSensors;
    }

    @Override
    public EPOSController getController() {
        return controller;
    }

    public ComplementarySensors getCloseSensors() {
        return closeSensors;
    }

    public ComplementarySensors getOpenSensors() {
        return openSensors;
    }

    public int getCurrentToClamp() {
        return currentToClamp;
    }

    public int getCurrentToOpen() {
        return currentToOpen;
    }

    public int getTargetPositionToClose() {
        return targetPositionToClose;
    }

    public int getTargetPositionToOpen() {
        return targetPositionToOpen;
    }

    public int getSentCurrent() {
        return sentCurrent;
    }

    @ConfigurationParameterChanger
    public void setIncrementCurrentToClamp(int incrementCurrentToClamp) {
        // Increments go through FcsUtils.checkPositive before being stored; the current setters
        // below store any value within the declared range.
        FcsUtils.checkPositive(incrementCurrentToClamp);
        this.incrementCurrentToClamp = incrementCurrentToClamp;
    }

    @ConfigurationParameterChanger
    public void setIncrementCurrentToOpen(int incrementCurrentToOpen) {
        FcsUtils.checkPositive(incrementCurrentToOpen);
        this.incrementCurrentToOpen = incrementCurrentToOpen;
    }

    @ConfigurationParameterChanger
    public void setIncrementCurrentToClose(int incrementCurrentToClose) {
        FcsUtils.checkPositive(incrementCurrentToClose);
        this.incrementCurrentToClose = incrementCurrentToClose;
    }

    @ConfigurationParameterChanger
    public void setInitialCurrentToClose(int initialCurrentToClose) {
        this.initialCurrentToClose = initialCurrentToClose;
    }

    @ConfigurationParameterChanger
    public void setFinalCurrentToClose(int finalCurrentToClose) {
        this.finalCurrentToClose = finalCurrentToClose;
    }

    @ConfigurationParameterChanger
    public void setCurrentToOpen(int currentToOpen) {
        this.currentToOpen = currentToOpen;
    }

    @ConfigurationParameterChanger
    public void setCurrentToClamp(int currentToClamp) {
        this.currentToClamp = currentToClamp;
    }

    public LockStatus getLockStatus() {
        return lockStatus;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if the clamp or its sensors are in ERROR.")
    public boolean isInError() {
        // Reflects lockStatus as last computed, which is ERROR for a sensor pair in error or for
        // both pairs on.
        return lockStatus == LockStatus.ERROR;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if CLOSED.")
    public boolean isClosed() {
        return lockStatus == LockStatus.CLOSED;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if LOCKED.")
    public boolean isLocked() {
        return lockStatus == LockStatus.LOCKED;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if OPENED.")
    public boolean isOpened() {
        return lockStatus == LockStatus.OPENED;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if in travel.")
    public boolean isInTravel() {
        return lockStatus == LockStatus.INTRAVEL;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if homing of the clamp has been done.")
    public boolean isHomingDone() {
        return homingDone;
    }

    public boolean checkHomingStatusOnController() {
        // Only queries the controller; homingDone is left unchanged.
        return controller.checkHomingStatusOnController();
    }

    public void updateHomingFromControllerStatusWord() {
        // Stores the controller's homing status into homingDone, which decides how later CLOSE and
        // OPEN actions move.
        homingDone = controller.checkHomingStatusOnController();
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if the controller is initialized.")
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if the controller is initialized and configured.")
    public boolean myDevicesReady() {
        return controller.isInitialized() && controllerConfigured;
    }

    @Override
    public void postStart() {
        // A controller that is not booted is skipped, and initialized stays false. On a hardware
        // error the failure is logged rather than thrown. In both cases the state is still
        // computed from the sensors.
        if (controller.isBooted()) {
            try {
                controller.initializeAndCheckHardware();
                initialized = true;
            } catch (FcsHardwareException ex) {
                FCSLOG.log(Level.SEVERE, name + " couldn't initialize its controller", ex);
            }
        }
        updateState();
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Configure the digital inputs and outputs of the controller.")
    public void configureController() {
        // Marks the controller as not configured until the last write succeeds.
        controllerConfigured = false;
        controller.writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalInput1, 5);
        controller.writeParameter(EPOSEnumerations.Parameter.DigitalInputFonctionnalityPolarity, 0x00);
        controller.writeParameter(EPOSEnumerations.Parameter.DigitalInputFonctionnalityMask, 0x8C20);
        controller.writeParameter(EPOSEnumerations.Parameter.DigitalInputFonctionnalityExecutionMask, 0x0030);
        controller.writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput1, 0x0000);
        controller.writeParameter(EPOSEnumerations.Parameter.ConfigurationOfDigitalOutput4, 0x000F);
        controller.writeParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityMask, 0x8001);
        controller.writeParameter(EPOSEnumerations.Parameter.DigitalOutputFonctionnalityPolarity, 0x00);
        controllerConfigured = true;
    }

    /** Reads the clamp's state from its sensors as last updated. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Update state from sensors values.")
    public void updateState() {
        // No hardware is read here; the sensor objects hold the values from their last update.
        boolean closed = closeSensors.isOn();
        boolean opened = openSensors.isOn();
        if (closeSensors.isInError() || openSensors.isInError() || (closed && opened)) {
            lockStatus = LockStatus.ERROR;
        } else if (closed) {
            // A closed clamp is LOCKED only if the last current sent equals currentToClamp. With
            // the defaults, sentCurrent 4992 gives LOCKED and 1800 gives CLOSED.
            lockStatus = sentCurrent == currentToClamp ? LockStatus.LOCKED : LockStatus.CLOSED;
        } else if (opened) {
            lockStatus = LockStatus.OPENED;
        } else {
            lockStatus = LockStatus.INTRAVEL;
        }
        // Publishes on every update, whatever the new state.
        publishData();
    }

    private void updateStateAndCheckSensors() {
        // Refreshes the whole autochanger, then checks the sensors against the AC_SENSOR_ERROR
        // alert, so each command decides on fresh state.
        autochanger.updateStateWithSensors();
        checkSensors(FcsAlerts.AC_SENSOR_ERROR, name);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Close the ONLINE clamp in profile position mode.", timeout = 15000)
    public void close() {
        updateStateAndCheckSensors();
        // Accepted from OPENED or INTRAVEL after the autochanger's conditions are checked. Already
        // CLOSED does nothing. LOCKED and ERROR are rejected, because isClosed is false for
        // LOCKED.
        if (isOpened() || isInTravel()) {
            autochanger.checkConditionsForActioningOnlineClamps();
            executeAction(MobileItemAction.CLOSE, timeoutForMotion);
        } else if (!isClosed()) {
            throw new RejectedCommandException(name + " has to be OPENED before a close action.");
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Open the ONLINE clamp in profile position mode.", timeout = 15000)
    public void open() {
        // The flag is kept after the call and read by endAction when the OPEN action ends.
        brakeAtOpen = true;
        doOpen();
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Open the ONLINE clamp in profile position mode, without activating the brake.", timeout = 15000)
    public void openNoBrake() {
        brakeAtOpen = false;
        doOpen();
    }

    private void doOpen() {
        updateStateAndCheckSensors();
        // Accepted from CLOSED or INTRAVEL; already OPENED does nothing, and LOCKED or ERROR is
        // rejected. Unlike close, no autochanger conditions are checked here.
        if (isClosed() || isInTravel()) {
            executeAction(MobileItemAction.OPEN, timeoutForMotion);
        } else if (!isOpened()) {
            throw new RejectedCommandException(name + " has to be CLOSED before an open action.");
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Lock the ONLINE clamp with a ramp of current.", timeout = 15000)
    public void lock() {
        updateStateAndCheckSensors();
        // Only a CLOSED clamp is locked; an already LOCKED clamp is left as is.
        if (isClosed()) {
            executeAction(MobileItemAction.LOCK_ONLINECLAMP, timeoutForMotion);
        } else if (!isLocked()) {
            throw new RejectedCommandException(name + " has to be CLOSED before lock action.");
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Unlock the ONLINE clamp with a ramp of current.", timeout = 15000)
    public void unlock() {
        updateStateAndCheckSensors();
        // Only a LOCKED clamp is unlocked; an already CLOSED clamp is left as is, and any other
        // state is rejected.
        if (isLocked()) {
            executeAction(MobileItemAction.UNLOCK_ONLINECLAMP, timeoutForMotion);
        } else if (!isClosed()) {
            throw new RejectedCommandException(name + " has to be LOCKED before unlock action.");
        }
    }

    /** Opens the clamp in current mode, then makes the open position the origin. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Open the ONLINE clamp in current mode, then do homing.", timeout = 15000)
    public void openInCurrentModeAndHoming() {
        updateStateAndCheckSensors();
        // The current ramp runs only if the clamp is not already OPENED, but the position is
        // redefined in both cases.
        if (!isOpened()) {
            executeAction(MobileItemAction.OPEN_ONLINECLAMP_MODE_CURRENT, timeoutForMotion);
        }
        // Makes the present position the open target, then enables position moves for later CLOSE
        // and OPEN actions.
        controller.defineAbsolutePosition(targetPositionToOpen);
        homingDone = true;
        publishData();
    }

    /** Same as {@link #openInCurrentModeAndHoming()}. */
    public void openAndHoming() {
        openInCurrentModeAndHoming();
    }

    /** Sends a current to the controller, in current mode, and keeps it. */
    @Command(type = Command.CommandType.ACTION, level = 3, description = "Send a current to the controller and save this value.")
    public void sendCurrentToControllerAndSaveValue(int current) {
        // Switches to current mode only if needed, so a ramp changes mode at most once.
        if (controller.getMode() != EposMode.CURRENT) {
            controller.changeMode(EposMode.CURRENT);
        }
        controller.writeCurrent(current);
        // Kept before persisting, so that updateState can tell LOCKED from CLOSED after a restart.
        sentCurrent = current;
        // Persisting is skipped when there is no messaging access; the value is still kept in
        // memory and published.
        if (subs.getMessagingAccess() != null) {
            subs.getAgentPersistenceService().persistNow();
        }
        publishData();
    }

    /** Sends the currents of a ramp, one step a period, until the final current. */
    private void rampCurrent(int initialCurrent, int finalCurrent, int increment) {
        // The signed step comes from FcsUtils from both ends and the increment. The first current
        // is sent before any wait.
        int step = FcsUtils.getSignedStepHeight(initialCurrent, finalCurrent, increment);
        int current = initialCurrent;
        sendCurrentToControllerAndSaveValue(current);
        // Stops only when the computed current equals the final current or a halt is required. A
        // halted ramp leaves sentCurrent at the last step sent.
        while (current != finalCurrent && !getHaltRequired().get()) {
            FcsUtils.sleep(rampPeriod, name);
            current = FcsUtils.computeNewCurrentValue(step, current, finalCurrent);
            sendCurrentToControllerAndSaveValue(current);
        }
    }

    private void moveTo(int position) {
        // Sets profile position mode, the absolute target, then the control word that starts the
        // move; the move starts only with the last write.
        controller.changeMode(EposMode.PROFILE_POSITION);
        controller.writeTargetPosition(position);
        controller.writeControlWord(ControlWord.ABSOLUTE_POSITION_AND_MOVE);
    }

    @Override
    public void startAction(MobileItemAction action) {
        // The controller is enabled and any brake released before every action, including the
        // current ramps.
        controller.goToOperationEnable();
        if (controller instanceof EPOSControllerWithBrake) {
            ((EPOSControllerWithBrake) controller).doReleaseBrake();
        }
        switch (action) {
            case CLOSE:
                // Before homing, CLOSE is a current ramp from initialCurrentToClose to
                // finalCurrentToClose; with the defaults, 300 mA to 1800 mA in 250 mA steps.
                if (homingDone) {
                    moveTo(targetPositionToClose);
                } else {
                    rampCurrent(initialCurrentToClose, finalCurrentToClose, incrementCurrentToClose);
                }
                break;
            case OPEN:
                if (homingDone) {
                    moveTo(targetPositionToOpen);
                } else {
                    // Before homing, OPEN ramps from the close current down to currentToOpen, with
                    // the defaults 1800 mA to -300 mA.
                    rampCurrent(finalCurrentToClose, currentToOpen, incrementCurrentToOpen);
                }
                break;
            case OPEN_ONLINECLAMP_MODE_CURRENT:
                rampCurrent(finalCurrentToClose, currentToOpen, incrementCurrentToOpen);
                break;
            case LOCK_ONLINECLAMP:
                rampCurrent(finalCurrentToClose, currentToClamp, incrementCurrentToClamp);
                break;
            case UNLOCK_ONLINECLAMP:
                // Ramps back from the clamping current to the close current, so sentCurrent no
                // longer equals currentToClamp and the clamp reads CLOSED again.
                rampCurrent(currentToClamp, finalCurrentToClose, incrementCurrentToClamp);
                break;
            default:
                // Any other action is refused here.
                throw new IllegalArgumentException(name + " invalid action for ONLINE clamp: " + action);
        }
    }

    @Override
    public boolean isActionCompleted(MobileItemAction action) {
        switch (action) {
            case CLOSE:
            // Unlock is done when the clamp reads CLOSED, that is closed with sentCurrent
            // different from currentToClamp.
            case UNLOCK_ONLINECLAMP:
                return isClosed();
            case LOCK_ONLINECLAMP:
                return isLocked();
            default:
                // OPEN and OPEN_ONLINECLAMP_MODE_CURRENT are done when the clamp reads OPENED.
                return isOpened();
        }
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        // Completion is judged on the whole autochanger's refreshed sensors.
        autochanger.updateStateWithSensors();
    }

    @Override
    public void abortAction(MobileItemAction action, long delay) {
        // After the stop, the same end sequence as a completed action is run, so the brake and the
        // disabled state are also applied on abort.
        controller.stopAction();
        endAction(action);
    }

    @Override
    public void endAction(MobileItemAction action) {
        // The brake is activated at the end of every action, except an OPEN started by
        // openNoBrake.
        if (controller instanceof EPOSControllerWithBrake && (action != MobileItemAction.OPEN || brakeAtOpen)) {
            ((EPOSControllerWithBrake) controller).activateBrake();
        }
        // The controller is disabled before the state is read again.
        controller.goToSwitchOnDisabled();
        autochanger.updateStateWithSensors();
    }

    @Override
    public void quickStopAction(MobileItemAction action, long delay) {
        // Only the quick stop is sent; the brake and the disabled state of endAction are not
        // applied here.
        controller.quickStop();
    }

    public StatusDataPublishedByAutochangerOnlineClamp createStatusDataPublishedByOnlineClamp() {
        StatusDataPublishedByAutochangerOnlineClamp status = new StatusDataPublishedByAutochangerOnlineClamp();
        // The close sensors are reported under lock and the open sensors under unlock.
        status.setLockSensorOn(closeSensors.isOn());
        status.setUnlockSensorOn(openSensors.isOn());
        status.setLockStatus(lockStatus);
        status.setLockSensorInError(closeSensors.isInError());
        status.setUnlockSensorInError(openSensors.isInError());
        status.setInError(lockStatus == LockStatus.ERROR);
        status.setSentCurrent(sentCurrent);
        status.setHomingDone(homingDone);
        return status;
    }

    @Override
    public void publishData() {
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, createStatusDataPublishedByOnlineClamp()));
    }
}
