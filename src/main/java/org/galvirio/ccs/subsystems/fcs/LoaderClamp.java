/*
 * Opens, closes, clamps and unclamps the loader's hooks through an EPOS controller. Each command
 * first refreshes the whole loader through loader.updateStateWithSensors, which calls updateState
 * here. It skips the action when the sensors already show the wanted state; otherwise act checks
 * the PLC permission and readiness and runs executeAction with timeoutForClamp. startAction uses a
 * relative profile-position move for CLOSE, a current for OPEN and for clamping, and zero current
 * for any other action, such as unclamping. Completion is judged from the sensor flags, not from
 * the controller position.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.ControlWord;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposMode;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.MobileItemAction;
import org.galvirio.ccs.subsystems.fcs.common.EPOSController;
import org.galvirio.ccs.subsystems.fcs.common.MobileItem;
import org.galvirio.ccs.subsystems.fcs.common.MovedByEPOSController;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * The clamp (hooks) of the loader, moved by its EPOS controller: closed by a relative motion,
 * clamped on the filter and opened by a current; sensors of the loader's gateway read it open,
 * closed or clamped (clamped is closed too).
 */
public class LoaderClamp extends MobileItem implements MovedByEPOSController {

    /**
     * Used only by postStart, to record a controller that failed to initialize.
     */
    private static final Logger FCSLOG = Logger.getLogger(LoaderClamp.class.getName());

    /**
     * The loader supplies the sensor refresh and the PLC permission, and its refresh calls
     * updateState on this clamp.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private Loader loader;

    protected EPOSController controller;
    protected DigitalSensor openSensor;
    protected DigitalSensor closedSensor;
    protected DigitalSensor clampedSensor;

    /**
     * The ranges keep the clamping current at zero or above and the opening current at zero or
     * below.
     */
    @ConfigurationParameter(range = "0..5000", description = "Current to clamp the filter", units = "mA", category = "loader")
    private volatile int currentToClamp = 1500;

    @ConfigurationParameter(range = "-5000..0", description = "Current to open the clamp", units = "mA", category = "loader")
    private volatile int currentToOpen = -1000;

    /**
     * Written as the target with RELATIVE_POSITION_AND_MOVE, so each CLOSE moves the hooks by this
     * amount from wherever they are.
     */
    @ConfigurationParameter(description = "Relative motion to close the clamp", units = "increment", category = "loader")
    private volatile int relativePositionToClose = 20000;

    /**
     * Given to executeAction for each clamp action; this is separate from the 20000 ms command
     * timeout.
     */
    @ConfigurationParameter(range = "0..60000", description = "Time for the clamp to move", units = "millisecond", category = "loader")
    private volatile long timeoutForClamp = 10000;

    /**
     * Each flag is its own sensor reading as of the last gateway refresh. The code does not tie
     * them together.
     */
    private volatile boolean opened;
    private volatile boolean closed;
    private volatile boolean clamped;
    /**
     * Only writeCurrent updates it, so after a CLOSE motion it still holds the previous current.
     */
    private volatile int sentCurrent;

    @Override
    public EPOSController getController() {
        return controller;
    }

    public DigitalSensor getOpenSensor() {
        return openSensor;
    }

    public DigitalSensor getClosedSensor() {
        return closedSensor;
    }

    public DigitalSensor getClampedSensor() {
        return clampedSensor;
    }

    public int getCurrentToClamp() {
        return currentToClamp;
    }

    public int getCurrentToOpen() {
        return currentToOpen;
    }

    public int getRelativePositionToClose() {
        return relativePositionToClose;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the clamp is open.")
    public boolean isOpened() {
        return opened;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the clamp is closed (or clamped).")
    public boolean isClosed() {
        return closed;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the clamp is clamped on the filter.")
    public boolean isClamped() {
        return clamped;
    }

    @Override
    public boolean myDevicesReady() {
        // Asks the controller directly; this class keeps no initialized flag.
        return controller.isInitialized();
    }

    @Override
    public void postStart() {
        try {
            // A failure is only logged, and the start of the agent goes on.
            controller.initializeAndCheckHardware();
        } catch (FcsHardwareException ex) {
            FCSLOG.log(Level.SEVERE, name + " could not initialize its controller", ex);
        }
    }

    /** Reads the clamp's state from the sensors as last updated. */
    public void updateState() {
        // Does not read the gateway itself; it relies on the loader's refresh that calls it.
        opened = openSensor.isOn();
        closed = closedSensor.isOn();
        clamped = clampedSensor.isOn();
        publishData();
    }

    private void act(MobileItemAction action) {
        // Relies on the permission refreshed by the calling command. It is checked before
        // readiness, so a refused move sends nothing to the controller.
        if (!loader.isHooksMotionAllowedByPLC()) {
            throw new RejectedCommandException(name + ": the PLC does not allow the hooks to move.");
        }
        checkReadyForAction();
        executeAction(action, timeoutForClamp);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Open the clamp.", timeout = 20000)
    public void open() {
        loader.updateStateWithSensors();
        // Already open: no action and no PLC check.
        if (!opened) {
            act(MobileItemAction.OPEN);
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Close the clamp.", timeout = 20000)
    public void close() {
        loader.updateStateWithSensors();
        if (!closed) {
            act(MobileItemAction.CLOSE);
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Clamp the filter.", timeout = 20000)
    public void clamp() {
        loader.updateStateWithSensors();
        // An open clamp is rejected rather than closed first. Example: hooks open, closed false,
        // so clamp() throws.
        if (!closed) {
            throw new RejectedCommandException(name + " has to be closed before clamping.");
        }
        if (!clamped) {
            act(MobileItemAction.LOCK_ONLINECLAMP);
        }
    }

    /** Stops clamping the filter: the clamp stays closed. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Unclamp the filter; the clamp stays closed.", timeout = 20000)
    public void unclamp() {
        loader.updateStateWithSensors();
        if (clamped) {
            // Runs through the default branch of startAction, which writes zero current.
            act(MobileItemAction.UNLOCK_ONLINECLAMP);
        }
    }

    private void writeCurrent(int current) {
        // The mode is switched before the current is written, on every call.
        controller.changeMode(EposMode.CURRENT);
        controller.writeCurrent(current);
        sentCurrent = current;
    }

    @Override
    public void startAction(MobileItemAction action) {
        // Every action enables operation first, whichever branch follows.
        controller.goToOperationEnable();
        switch (action) {
            case OPEN:
                writeCurrent(currentToOpen);
                break;
            case CLOSE:
                controller.changeMode(EposMode.PROFILE_POSITION);
                controller.writeTargetPosition(relativePositionToClose);
                controller.writeControlWord(ControlWord.RELATIVE_POSITION_AND_MOVE);
                break;
            case LOCK_ONLINECLAMP:
                writeCurrent(currentToClamp);
                break;
            default:
                // Covers UNLOCK_ONLINECLAMP and any action not named above: the current is dropped
                // to zero.
                writeCurrent(0);
        }
    }

    @Override
    public boolean isActionCompleted(MobileItemAction action) {
        switch (action) {
            case OPEN:
                return opened;
            case LOCK_ONLINECLAMP:
                return clamped;
            default:
                // Covers CLOSE and UNLOCK_ONLINECLAMP. Example: after an unclamp, closed is true
                // and clamped is false, so it is done; a CLOSE that ends clamped is not complete.
                return closed && !clamped;
        }
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        // Refreshes the whole loader, which also updates and publishes the carrier on each check.
        loader.updateStateWithSensors();
    }

    @Override
    public void abortAction(MobileItemAction action, long delay) {
        controller.quickStop();
    }

    @Override
    public void endAction(MobileItemAction action) {
        // The controller is disabled first, then the sensors are refreshed so the flags show the
        // final state.
        controller.goToSwitchOnDisabled();
        loader.updateStateWithSensors();
    }

    @Override
    public void quickStopAction(MobileItemAction action, long delay) {
        controller.quickStop();
    }

    @Override
    public void publishData() {
        StatusDataPublishedByLoaderClamp status = new StatusDataPublishedByLoaderClamp();
        status.setOpened(opened);
        status.setClosed(closed);
        status.setClamped(clamped);
        status.setSentCurrent(sentCurrent);
        // Taken from controller.getPosition at each publish, not from a field stored here.
        status.setPosition(controller.getPosition());
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, status));
    }
}
