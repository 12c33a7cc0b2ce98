/*
 * Moves the loader's carrier to absolute positions through its EPOS controller and reports where
 * it is. The three location flags come from the loader's gateway sensors through updateState,
 * while the numeric position is read from the controller by updatePosition, and both paths publish
 * a status. goToAbsolutePosition refreshes the sensors and the position, checks the PLC permission
 * and the clamp rule, then hands the move to executeAction with timeoutForMotion. The overrides
 * below are the MobileItem callbacks for that motion. targetPosition is the state they share with
 * the command, so it is written before executeAction.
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
 * The carrier of the loader, moved by its EPOS controller between STORAGE, ENGAGED and HANDOFF,
 * where sensors of the loader's gateway see it. A filter on the loader goes toward STORAGE only
 * clamped.
 */
public class LoaderCarrier extends MobileItem implements MovedByEPOSController {

    /**
     * Used only by postStart, to record a controller that failed to initialize.
     */
    private static final Logger FCSLOG = Logger.getLogger(LoaderCarrier.class.getName());

    /**
     * The carrier calls back into the loader for the sensor refresh and the PLC permission.
     * Loader.updateStateWithSensors in turn calls updateState here, so goToAbsolutePosition and
     * endAction reach updateState through the loader.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private Loader loader;

    protected EPOSController controller;
    /**
     * These sensors are not read from hardware here: their values are the ones left by the loader
     * gateway's last update.
     */
    protected DigitalSensor handoffSensor;
    protected DigitalSensor storageSensor;
    protected DigitalSensor engagedSensor;

    @ConfigurationParameter(description = "HANDOFF position", units = "micron", category = "loader")
    private volatile int handoffPosition = 1000000;

    /**
     * Also the threshold for the clamp rule in goToAbsolutePosition: any target below it counts as
     * going toward STORAGE.
     */
    @ConfigurationParameter(description = "ENGAGED position", units = "micron", category = "loader")
    private volatile int engagedPosition = 900000;

    @ConfigurationParameter(description = "STORAGE position", units = "micron", category = "loader")
    private volatile int storagePosition = 0;

    /**
     * The same tolerance both skips a move and ends one. Example: position 899995 and target
     * 900000 differ by 5, which is at most 10, so no motion is started.
     */
    @ConfigurationParameter(range = "0..1000", description = "Largest distance to the target position at the end of a motion", units = "micron", category = "loader")
    private volatile int positionRange = 10;

    /**
     * Given to executeAction for each move; this is separate from the 60000 ms command timeout on
     * the goTo commands.
     */
    @ConfigurationParameter(range = "0..120000", description = "Time for a motion of the carrier", units = "millisecond", category = "loader")
    private volatile long timeoutForMotion = 30000;

    /**
     * The last value read from the controller. isActionCompleted compares against it, so it only
     * moves forward through updatePosition.
     */
    private volatile int position;
    /**
     * Written by goToAbsolutePosition just before executeAction, then read by startAction and
     * isActionCompleted.
     */
    private volatile int targetPosition;
    /**
     * Set only when initializeHardware finishes its controller call without an exception, so a
     * failed postStart leaves it false.
     */
    private volatile boolean initialized;
    private volatile boolean atHandoff;
    private volatile boolean atStorage;
    private volatile boolean atEngaged;

    @Override
    public EPOSController getController() {
        return controller;
    }

    public DigitalSensor getHandoffSensor() {
        return handoffSensor;
    }

    public DigitalSensor getStorageSensor() {
        return storageSensor;
    }

    public DigitalSensor getEngagedSensor() {
        return engagedSensor;
    }

    public int getHandoffPosition() {
        return handoffPosition;
    }

    public int getEngagedPosition() {
        return engagedPosition;
    }

    public int getStoragePosition() {
        return storagePosition;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "The position of the carrier as last read.")
    public int getPosition() {
        return position;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the carrier is at HANDOFF.")
    public boolean isAtHandoff() {
        return atHandoff;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the carrier is at STORAGE.")
    public boolean isAtStorage() {
        return atStorage;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the carrier is at ENGAGED.")
    public boolean isAtEngaged() {
        return atEngaged;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the controller is initialized.")
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Asks the controller directly rather than the initialized flag.
     */
    @Override
    public boolean myDevicesReady() {
        return controller.isInitialized();
    }

    @Override
    public void postStart() {
        // The exception is logged and swallowed, so the start of the agent goes on with an
        // uninitialized carrier.
        try {
            initializeHardware();
        } catch (FcsHardwareException ex) {
            FCSLOG.log(Level.SEVERE, name + " could not initialize its controller", ex);
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Initialize the controller of the carrier.")
    public void initializeHardware() {
        controller.initializeAndCheckHardware();
        // Set after the controller call and before the first position read, so a throw in
        // initializeAndCheckHardware leaves it false.
        initialized = true;
        updatePosition();
    }

    /** Reads the location from the sensors as last updated. */
    public void updateState() {
        atHandoff = handoffSensor.isOn();
        atStorage = storageSensor.isOn();
        atEngaged = engagedSensor.isOn();
        publishData();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the position on the controller.")
    public void updatePosition() {
        position = controller.readPosition();
        // Publishing after every read also sends each position polled during a motion.
        publishData();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the position on the controller and return it.")
    public int readPosition() {
        // Unlike getPosition, this reads the controller first.
        updatePosition();
        return position;
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Move the carrier to HANDOFF.", timeout = 60000)
    public void goToHandOff() {
        goToAbsolutePosition(handoffPosition);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Move the carrier to ENGAGED.", timeout = 60000)
    public void goToEngaged() {
        goToAbsolutePosition(engagedPosition);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Move the carrier to STORAGE.", timeout = 60000)
    public void goToStorage() {
        goToAbsolutePosition(storagePosition);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Move the carrier to a position.", timeout = 60000)
    public void goToAbsolutePosition(int target) {
        // Both refreshes come first so the checks below use current sensors and position rather
        // than old values.
        loader.updateStateWithSensors();
        updatePosition();
        if (!loader.isCarrierMotionAllowedByPLC()) {
            throw new RejectedCommandException(name + ": the PLC does not allow the carrier to move.");
        }
        // Example: a filter on the loader, unclamped, with target 0 (STORAGE) is below 900000 and
        // is rejected. HANDOFF at 1000000 or ENGAGED itself is allowed.
        if (target < engagedPosition && loader.isFilterOnLoader() && !loader.getClamp().isClamped()) {
            throw new RejectedCommandException(name + ": the filter on the loader is not clamped: the carrier can't go toward STORAGE.");
        }
        // Returns before checkReadyForAction and before the controller is touched.
        if (Math.abs(position - target) <= positionRange) {
            return;
        }
        checkReadyForAction();
        targetPosition = target;
        executeAction(MobileItemAction.MOVE_TO_ABSOLUTE_POSITION, timeoutForMotion);
    }

    @Override
    public void startAction(MobileItemAction action) {
        // Order: enable operation, select profile-position mode, write the target, then the
        // control word that starts the absolute move.
        controller.goToOperationEnable();
        controller.changeMode(EposMode.PROFILE_POSITION);
        controller.writeTargetPosition(targetPosition);
        controller.writeControlWord(ControlWord.ABSOLUTE_POSITION_AND_MOVE);
    }

    @Override
    public boolean isActionCompleted(MobileItemAction action) {
        // Judged from the position last read, not from the location sensors.
        return Math.abs(position - targetPosition) <= positionRange;
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        // Refreshes only the controller position; the location flags are updated later, in
        // endAction.
        updatePosition();
    }

    @Override
    public void abortAction(MobileItemAction action, long delay) {
        // The delay is not used; the abort and the quick stop both send the same quickStop.
        controller.quickStop();
    }

    @Override
    public void endAction(MobileItemAction action) {
        // The controller is disabled first, then the loader's sensors are refreshed so the
        // location flags show where the carrier stopped.
        controller.goToSwitchOnDisabled();
        loader.updateStateWithSensors();
    }

    @Override
    public void quickStopAction(MobileItemAction action, long delay) {
        controller.quickStop();
    }

    @Override
    public void publishData() {
        StatusDataPublishedByLoaderCarrier status = new StatusDataPublishedByLoaderCarrier();
        // The position and the flags come from different sources and may have been read at
        // different times.
        status.setPosition(position);
        status.setAtHandoff(atHandoff);
        status.setAtStorage(atStorage);
        status.setAtEngaged(atEngaged);
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, status));
    }
}
