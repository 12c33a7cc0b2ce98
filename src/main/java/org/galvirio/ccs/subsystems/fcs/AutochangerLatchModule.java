/*
 * Drives one autochanger latch through an EPOS controller in current mode, and works out its lock
 * status from three sets of complementary sensors. open and close first refresh the sensors
 * through the autochanger and reject the command if the latch is already in the target position.
 * They then let the autochanger check its conditions and call the inherited executeAction with a
 * timeout; this class overrides the startAction, isActionCompleted, abortAction, quickStopAction
 * and postAction hooks. Sensor updates run under the inherited lock, and a flag plus a condition
 * make getLockStatus wait until an update finishes. State changes and current reads are published
 * on the status bus.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.Observable;
import java.util.concurrent.locks.Condition;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.TreeWalkerDiag;
import org.galvirio.ccs.subsystems.fcs.common.ControlledBySensors;
import org.galvirio.ccs.subsystems.fcs.common.EPOSController;
import org.galvirio.ccs.subsystems.fcs.common.MobileItemModule;
import org.galvirio.ccs.subsystems.fcs.common.MovedByEPOSController;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.ShortResponseToSDORequestException;
import org.galvirio.ccs.utilities.logging.Logger;

public class AutochangerLatchModule extends MobileItemModule implements MovedByEPOSController, ControlledBySensors {

    private static final Logger FCSLOG = FCSCst.FCSLOG;

    /**
     * Set only in initModule by looking up the component named "autochanger", so open, close,
     * isCANDevicesReady and the update methods need initModule to have run first.
     */
    private AutoChangerModule autochanger;
    private final EPOSController latchController;
    private final ComplementarySensors filterEngagedSensors;
    private final ComplementarySensors lockSensors;
    private final ComplementarySensors unlockSensors;

    /**
     * Positive current drives the latch open; startAction writes this value for OPEN.
     */
    @ConfigurationParameter(description = "in mA current to be sent to the controller to open the latch.")
    private int currentToOpen = 300;

    /**
     * The initializer runs once at construction, after currentToOpen, so the default is -300 mA. A
     * later change to currentToOpen does not change this value.
     */
    @ConfigurationParameter(description = "current to close Autochanger latch in mA")
    private int currentToClose = -currentToOpen;

    @ConfigurationParameter(description = "timeout for opening a latch in milliseconds.")
    private long timeoutForOpening = 3000L;

    @ConfigurationParameter(description = "timeout for closing a latch in milliseconds.")
    private long timeoutForClosing = 3000L;

    /**
     * Holds the last value read by updateCurrent; a failed read leaves the previous value in
     * place.
     */
    private int readCurrent;
    /**
     * Stays UNKNOWN until the first updateStateWithSensors call assigns one of ERROR, LOCKED,
     * UNLOCKED or INTRAVEL.
     */
    private FcsEnumerations.LockStatus lockStatus = FcsEnumerations.LockStatus.UNKNOWN;
    private volatile boolean initialized;
    /**
     * Created from the lock inherited from the parent; signalled at the end of every sensor
     * update.
     */
    private final Condition stateUpdated = lock.newCondition();
    /**
     * True only while updateStateWithSensors holds the lock, so readers calling getLockStatus can
     * tell an update is in progress.
     */
    protected volatile boolean updatingState = false;
    private boolean controllerInFault;

    public AutochangerLatchModule(EPOSController latchController, ComplementarySensors lockSensors, ComplementarySensors unlockSensors, ComplementarySensors filterEngagedSensors) {
        this.latchController = latchController;
        this.lockSensors = lockSensors;
        this.unlockSensors = unlockSensors;
        this.filterEngagedSensors = filterEngagedSensors;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns this latch controller name.")
    public String getControllerName() {
        return latchController.getName();
    }

    public EPOSController getLatchController() {
        return latchController;
    }

    @Override
    public EPOSController getController() {
        return latchController;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if latchController is in Fault.")
    public boolean isControllerInFault() {
        return controllerInFault;
    }

    @Override
    public void setControllerInFault(boolean controllerInFault) {
        this.controllerInFault = controllerInFault;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if latch is initialized.")
    public boolean isInitialized() {
        return this.initialized;
    }

    public int getCurrentToClose() {
        return currentToClose;
    }

    public long getTimeoutForOpening() {
        return timeoutForOpening;
    }

    public long getTimeoutForClosing() {
        return timeoutForClosing;
    }

    /**
     * Waits on stateUpdated while an update is running, so the returned status is never the
     * half-updated one. An interrupt is logged and the loop goes on waiting.
     */
    public FcsEnumerations.LockStatus getLockStatus() {
        lock.lock();
        try {
            while (updatingState) {
                try {
                    stateUpdated.await();
                } catch (InterruptedException ex) {
                    FCSLOG.warning(getName() + ": interrupted in getLockStatus.", ex);
                }
            }
            return lockStatus;
        } finally {
            lock.unlock();
        }
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if LockStatus=LOCKED. Doesn't read again sensors.", alias = "isClosed")
    public boolean isLocked() {
        // Reads the sensor set cached by the last update, not lockStatus. In ERROR with both
        // sensor sets on, this still returns true.
        return lockSensors.isOn();
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if LockStatus=UNLOCKED. Doesn't read again sensors.", alias = "isOpen")
    public boolean isUnlocked() {
        return unlockSensors.isOn();
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if LockStatus=ERROR, this means that unlockSensor and lockSensor return non consistant values. Doesn't read again sensors.")
    public boolean isInError() {
        // Compares the field directly without taking the lock or waiting for an update in
        // progress.
        return lockStatus == FcsEnumerations.LockStatus.ERROR;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if autochanger is empty. Doesn't read again sensors.")
    public boolean isEmpty() {
        // True when the filter-engaged sensors are off.
        return !filterEngagedSensors.isOn();
    }

    @Override
    public void initModule() {
        super.initModule();
        ComponentLookup lookup = getSubsystem().getComponentLookup();
        autochanger = (AutoChangerModule) lookup.getComponentByName("autochanger");
        // A latch without a controller cannot move, so initialisation stops here with an
        // exception.
        if (latchController == null) {
            FCSLOG.error(getName() + "==>>> latchController == null - Please fix groovy description file.");
            throw new IllegalArgumentException(getName() + "==>>> null latchController - fix groovy description file.");
        }
        // processUpdate is registered only when the controller is also an Observable.
        if (latchController instanceof Observable) {
            listens(new Observable[]{(Observable) latchController});
        }
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Initialize latch controller.")
    public TreeWalkerDiag checkHardware() throws HardwareException {
        try {
            // Current mode is set after the controller is initialised, because startAction and
            // postAction write currents.
            latchController.initializeAndCheckHardware();
            latchController.changeMode(EPOSEnumerations.EposMode.CURRENT);
        } catch (ShortResponseToSDORequestException ex) {
            FCSLOG.warning(getName(), ex);
        } catch (FcsHardwareException ex) {
            throw new HardwareException(false, ex);
        }
        initialized = true;
        return TreeWalkerDiag.HANDLING_CHILDREN;
    }

    /**
     * Each sensor set picks its own bits out of hexaValues. If both lock and unlock are on, or any
     * set reports an error, the status is ERROR. Otherwise lock on gives LOCKED, unlock on gives
     * UNLOCKED, and neither gives INTRAVEL. For example, lock off, unlock off and no set in error
     * gives INTRAVEL.
     */
    protected void updateStateWithSensors(String[] hexaValues) {
        lock.lock();
        try {
            updatingState = true;
            filterEngagedSensors.updateValues(hexaValues);
            lockSensors.updateValues(hexaValues);
            unlockSensors.updateValues(hexaValues);
            boolean locked = lockSensors.isOn();
            boolean unlocked = unlockSensors.isOn();
            boolean someSensorsInError = filterEngagedSensors.isInError() || lockSensors.isInError() || unlockSensors.isInError();
            boolean inError = (locked && unlocked) || someSensorsInError;
            if (inError) {
                lockStatus = FcsEnumerations.LockStatus.ERROR;
            } else {
                if (locked) {
                    lockStatus = FcsEnumerations.LockStatus.LOCKED;
                } else {
                    if (unlocked) {
                        lockStatus = FcsEnumerations.LockStatus.UNLOCKED;
                    } else {
                        lockStatus = FcsEnumerations.LockStatus.INTRAVEL;
                    }
                }
            }

        } finally {
            // Done in finally so waiters in getLockStatus are always woken, even if a sensor
            // update throws. publishData runs after unlock so publishing does not hold the lock.
            updatingState = false;
            stateUpdated.signalAll();
            lock.unlock();
            publishData();
        }
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Update latch current in reading controller.")
    public void updateCurrent() {
        try {
            // Only a short SDO response is caught here; the data is published whether or not the
            // read succeeded.
            readCurrent = latchController.readCurrent();
        } catch (ShortResponseToSDORequestException ex) {
            FCSLOG.warning(getName() + "=> ERROR IN READING CONTROLLER:", ex);
        }
        publishData();
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if autochanger CANopen hardware is connected and ready.")
    public boolean isCANDevicesReady() {
        return autochanger.isCANDevicesReady();
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Close latch.")
    public void close() {
        // The sensors are refreshed first so the isLocked test below uses current values.
        updateStateAndCheckSensors();
        if (isLocked()) {
            throw new RejectedCommandException(getName() + " is already LOCKED.");
        }
        // The autochanger decides whether closing is allowed and is expected to throw if it is
        // not, before any current is written.
        autochanger.checkConditionsForClosingLatches();
        // Runs the move with timeoutForClosing (3000 ms by default).
        executeAction(FcsEnumerations.MobileItemAction.CLOSE, timeoutForClosing);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Open latch.")
    public void open() {
        updateStateAndCheckSensors();
        if (isUnlocked()) {
            throw new RejectedCommandException(getName() + " is already UNLOCKED.");
        }
        autochanger.checkConditionsForOpeningLatches();
        executeAction(FcsEnumerations.MobileItemAction.OPEN, timeoutForOpening);
    }

    @Override
    public boolean isActionCompleted(FcsEnumerations.MobileItemAction action) {
        switch (action) {
            case OPEN:
                // ERROR and INTRAVEL both count as not completed, so a latch stuck between
                // positions never completes.
                return lockStatus == FcsEnumerations.LockStatus.UNLOCKED;
            case CLOSE:
                return lockStatus == FcsEnumerations.LockStatus.LOCKED;
            default:
                assert false : action;
                return false;
        }
    }

    /**
     * Refreshes the whole autochanger, then raises AC_SENSOR_ERROR through checkSensors if the
     * sensors disagree; open and close call this before acting.
     */
    public void updateStateAndCheckSensors() {
        autochanger.updateStateWithSensors();
        checkSensors(FcsEnumerations.FcsAlert.AC_SENSOR_ERROR);
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        autochanger.updateStateWithSensors();
    }

    @Override
    public void startAction(FcsEnumerations.MobileItemAction action) {
        switch (action) {
            case OPEN:
                // The sign of the current sets the direction. With the defaults, +300 mA opens and
                // -300 mA closes.
                latchController.enableAndWriteCurrent(currentToOpen);
                break;
            case CLOSE:
                latchController.enableAndWriteCurrent(currentToClose);
                break;
            default:
                assert false : action;
                break;
        }
    }

    @Override
    public void abortAction(FcsEnumerations.MobileItemAction action, long delay) {
        FCSLOG.debug(getName() + " is ABORTING action " + action.toString() + " within delay " + delay);
        // The delay is only logged; the controller is switched off at once.
        latchController.off();
    }

    @Override
    public void quickStopAction(FcsEnumerations.MobileItemAction action, long delay) {
        // A quick stop is handled exactly like an abort.
        abortAction(action, delay);
    }

    @Override
    public void postAction(FcsEnumerations.MobileItemAction action) {
        // Drops the current to 0 once the target status is reached; unlike abortAction it does not
        // call off().
        latchController.writeCurrent(0);
        publishData();
        FCSLOG.info(getName() + ":" + action.toString() + " completed - doing postAction.");
    }

    public void processUpdate(Observable source, Module.ValueUpdate v) {
        // Casts the source to EPOSController, so it expects updates only from the latch controller
        // registered in initModule.
        updateControllerInFault((((EPOSController) source).getName()), v);
    }

    /**
     * Builds a snapshot from cached sensor values and lockStatus without reading the hardware;
     * inError follows the same rule as isInError.
     */
    public StatusDataPublishedByAutochangerLatch createStatusDataPublishedByLatch() {
        StatusDataPublishedByAutochangerLatch status = new StatusDataPublishedByAutochangerLatch();
        status.setName(getName());
        status.setLockSensorValue(lockSensors.isOn());
        status.setUnlockSensorValue(unlockSensors.isOn());
        status.setFilterPresenceSensorValue(filterEngagedSensors.isOn());
        status.setLockStatus(lockStatus);
        status.setControllerInFault(controllerInFault);
        status.setLockSensorsInError(lockSensors.isInError());
        status.setUnlockSensorsInError(unlockSensors.isInError());
        status.setFilterEngagedSensorsInError(filterEngagedSensors.isInError());
        status.setInError(lockStatus == FcsEnumerations.LockStatus.ERROR);
        return status;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Publish Data on the Status Bus.")
    public void publishData() {
        StatusDataPublishedByAutochangerLatch status = createStatusDataPublishedByLatch();
        // Published with this module's name as the key.
        getSubsystem().publishSubsystemDataOnStatusBus(new KeyValueData(getName(), status));
    }
}
