/*
 * Drives the two latches together and keeps one lock status per latch, derived from that latch's
 * locked and unlocked sensor pairs. close and open first refresh the state through the autochanger
 * and reject a move already done. The autochanger then checks its conditions, and the MobileItem
 * action runs with timeoutForLatches. startAction sends one current to both controllers in current
 * mode, isActionCompleted tests the cached lock statuses, and endAction or abortAction cut the
 * current. publishData reports the combined lock status, the filter presence, and the filter id
 * with its name.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposMode;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterPresenceInLatchStatus;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.MobileItemAction;
import org.galvirio.ccs.subsystems.fcs.common.EPOSController;
import org.galvirio.ccs.subsystems.fcs.common.MobileItem;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * The two latches (X- and X+) that hold a filter on the autochanger's trucks. Each latch is
 * moved by its EPOS controller in current mode (a positive current closes it) and read by three
 * pairs of complementary sensors: locked, unlocked and filter engaged.
 */
public class AutochangerTwoLatches extends MobileItem {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Autochanger autochanger;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private FilterManager filterManager;

    protected EPOSController latchXminusController;
    protected EPOSController latchXplusController;
    protected ComplementarySensors lockXminusSensors;
    protected ComplementarySensors unlockXminusSensors;
    protected ComplementarySensors filterEngagedXminusSensors;
    protected ComplementarySensors lockXplusSensors;
    protected ComplementarySensors unlockXplusSensors;
    protected ComplementarySensors filterEngagedXplusSensors;

    /**
     * startAction sends this to both controllers for CLOSELATCHES; it is positive, 300 mA by
     * default.
     */
    @ConfigurationParameter(range = "0..1000", description = "Current to close the latches", units = "mA", category = "autochanger")
    private volatile int currentToClose = 300;

    /**
     * startAction sends this for any action other than CLOSELATCHES, so OPENLATCHES gets -300 mA
     * by default.
     */
    @ConfigurationParameter(range = "-1000..0", description = "Current to open the latches", units = "mA", category = "autochanger")
    private volatile int currentToOpen = -300;

    /**
     * Timeout that both close and open give to executeAction.
     */
    @ConfigurationParameter(range = "0..30000", description = "Time for the latches to open or close", units = "millisecond", category = "autochanger")
    private volatile long timeoutForLatches = 5000;

    /**
     * Each latch stays UNKNOWN until the first updateState. With both UNKNOWN, getLockStatus gives
     * UNKNOWN, and neither isClosed nor isOpened holds.
     */
    private volatile LockStatus lockXminus = LockStatus.UNKNOWN;
    private volatile LockStatus lockXplus = LockStatus.UNKNOWN;

    public EPOSController getLatchXminusController() {
        return latchXminusController;
    }

    public EPOSController getLatchXplusController() {
        return latchXplusController;
    }

    public ComplementarySensors getLockXminusSensors() {
        return lockXminusSensors;
    }

    public ComplementarySensors getUnlockXminusSensors() {
        return unlockXminusSensors;
    }

    public ComplementarySensors getFilterEngagedXminusSensors() {
        return filterEngagedXminusSensors;
    }

    public ComplementarySensors getLockXplusSensors() {
        return lockXplusSensors;
    }

    public ComplementarySensors getUnlockXplusSensors() {
        return unlockXplusSensors;
    }

    public ComplementarySensors getFilterEngagedXplusSensors() {
        return filterEngagedXplusSensors;
    }

    /**
     * A sensor pair in error, or locked and unlocked seen at once, gives ERROR. Otherwise locked
     * wins, then unlocked, and neither seen means the latch is between its ends, INTRAVEL.
     */
    private static LockStatus lockStatus(ComplementarySensors lock, ComplementarySensors unlock) {
        if (lock.isInError() || unlock.isInError() || (lock.isOn() && unlock.isOn())) {
            return LockStatus.ERROR;
        }
        return lock.isOn() ? LockStatus.LOCKED : unlock.isOn() ? LockStatus.UNLOCKED : LockStatus.INTRAVEL;
    }

    /** Reads the latches' state from their sensors as last updated. */
    public void updateState() {
        // Uses the sensors' values as they stand, without reading any device, then publishes the
        // new state.
        lockXminus = lockStatus(lockXminusSensors, unlockXminusSensors);
        lockXplus = lockStatus(lockXplusSensors, unlockXplusSensors);
        publishData();
    }

    /** The state of both latches, or ERROR when they disagree. */
    public LockStatus getLockStatus() {
        // Equal statuses pass through: LOCKED and LOCKED gives LOCKED, while LOCKED and INTRAVEL
        // gives ERROR.
        return lockXminus == lockXplus ? lockXminus : LockStatus.ERROR;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if both latches are closed.")
    public boolean isClosed() {
        return lockXminus == LockStatus.LOCKED && lockXplus == LockStatus.LOCKED;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if both latches are open.")
    public boolean isOpened() {
        return lockXminus == LockStatus.UNLOCKED && lockXplus == LockStatus.UNLOCKED;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if a latch or its sensors are in error.")
    public boolean isInError() {
        // The filter-engaged pairs count only through their own error state; one side engaged and
        // the other not is not an error here.
        return getLockStatus() == LockStatus.ERROR || filterEngagedXminusSensors.isInError() || filterEngagedXplusSensors.isInError();
    }

    /** Both latches see a filter. */
    public boolean isFilterEngaged() {
        return filterEngagedXminusSensors.isOn() && filterEngagedXplusSensors.isOn();
    }

    public FilterPresenceInLatchStatus getFilterPresenceStatus() {
        if (isFilterEngaged()) {
            return FilterPresenceInLatchStatus.ENGAGED;
        }
        // Reached with at most one side engaged: neither side gives NOFILTER, and one side only
        // gives UNKNOWN.
        return !filterEngagedXminusSensors.isOn() && !filterEngagedXplusSensors.isOn()
                ? FilterPresenceInLatchStatus.NOFILTER : FilterPresenceInLatchStatus.UNKNOWN;
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Close the latches on the filter.", timeout = 10000)
    public void close() {
        // Refreshes the sensors first, so the already-closed test uses current values.
        autochanger.updateStateWithSensors();
        if (isClosed()) {
            throw new RejectedCommandException(name + " latches are already closed.");
        }
        // The autochanger throws when closing is not allowed, before any current is sent.
        autochanger.checkConditionsForClosingLatches();
        executeAction(MobileItemAction.CLOSELATCHES, timeoutForLatches);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Open the latches.", timeout = 10000)
    public void open() {
        // Same order as close: refresh, reject if both latches are already open, autochanger
        // check, then the action.
        autochanger.updateStateWithSensors();
        if (isOpened()) {
            throw new RejectedCommandException(name + " latches are already open.");
        }
        autochanger.checkConditionsForOpeningLatches();
        executeAction(MobileItemAction.OPENLATCHES, timeoutForLatches);
    }

    @Override
    public boolean myDevicesReady() {
        // Only the two latch controllers count; the sensors are not checked.
        return latchXminusController.isInitialized() && latchXplusController.isInitialized();
    }

    @Override
    public void startAction(MobileItemAction action) {
        // CLOSELATCHES picks currentToClose; every other action picks currentToOpen.
        int current = action == MobileItemAction.CLOSELATCHES ? currentToClose : currentToOpen;
        for (EPOSController c : new EPOSController[]{latchXminusController, latchXplusController}) {
            // Each controller is enabled and put in current mode before the current is written, X-
            // first, then X+.
            c.goToOperationEnable();
            c.changeMode(EposMode.CURRENT);
            c.writeCurrent(current);
        }
    }

    @Override
    public boolean isActionCompleted(MobileItemAction action) {
        // Uses the lock statuses cached by updateState, so it holds only after a refresh has read
        // both latches at their end.
        return action == MobileItemAction.CLOSELATCHES ? isClosed() : isOpened();
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        // Refreshes through the autochanger, as close and open do, so the cached lock statuses can
        // change between completion checks.
        autochanger.updateStateWithSensors();
    }

    @Override
    public void abortAction(MobileItemAction action, long delay) {
        // An abort does the same as a normal end; the delay is not used.
        endAction(action);
    }

    @Override
    public void endAction(MobileItemAction action) {
        for (EPOSController c : new EPOSController[]{latchXminusController, latchXplusController}) {
            // The current is set to zero before the controller leaves operation enable.
            c.writeCurrent(0);
            c.goToSwitchOnDisabled();
        }
    }

    @Override
    public void quickStopAction(MobileItemAction action, long delay) {
        // Quick stop on both controllers; the delay is not used and no current is written here.
        latchXminusController.quickStop();
        latchXplusController.quickStop();
    }

    @Override
    public void publishData() {
        StatusDataPublishedByAutochangerTwoLatches status = new StatusDataPublishedByAutochangerTwoLatches();
        // The id is read once, so the id and the name published come from the same value.
        int filterId = autochanger.getFilterID();
        status.setLockStatus(getLockStatus());
        status.setFilterPresenceStatus(getFilterPresenceStatus());
        status.setFilterId(filterId);
        // Without a filter manager, the name is published empty.
        status.setFilterName(filterManager == null ? "" : filterManager.getFilterNameByID(filterId));
        // Available means both latches see a filter.
        status.setAvailable(isFilterEngaged());
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, status));
    }
}
