/*
 * Tracks one autochanger latch from three digital sensors that share one digital I/O word, and
 * opens or closes it through a latch actuator. updateStateWithSensors reads the word, parses it
 * from hex and passes it to updateState. updateState sets the presence and lock statuses under the
 * inherited lock, and a flag makes the status getters wait while it runs. open and close read the
 * sensors, return early when the latch is already in the wanted state, then run the inherited
 * executeAction with a timeout and power off the actuator. This class supplies the startAction,
 * isActionCompleted and sensor-refresh overrides.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.util.concurrent.locks.Condition;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.CarouselModule;
import org.galvirio.ccs.subsystems.fcs.DigitalSensor;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.MainModule;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByAutochangerLatch;
import org.galvirio.ccs.subsystems.fcs.common.MobileItemModule;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

public class SftFilterLatchModule extends MobileItemModule {

    /**
     * Not set in the constructor; it is filled by the annotated lookup in the component tree, and
     * myDevicesReady reads it.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private MainModule mainModule;

    /**
     * Raw lock and unlock readings from the last updateState; when both are true, inError is set.
     */
    private boolean locked;
    private boolean unlocked;
    private boolean inError;

    private FcsEnumerations.FilterPresenceStatus presenceStatus = FcsEnumerations.FilterPresenceStatus.UNKNOWN;
    private FcsEnumerations.LockStatus lockStatus = FcsEnumerations.LockStatus.UNKNOWN;

    protected final LatchActuatorModule latchActuator;

    protected DigitalSensor filterPresenceSensor;
    protected DigitalSensor lockSensor;
    protected DigitalSensor unlockSensor;

    private final CompactIOModule filterSensorsDIO;

    /**
     * Milliseconds that open passes to executeAction; close passes timeoutForClosing instead.
     */
    @ConfigurationParameter(description = "timeout in milliseconds : if closing the autochanger latches last more than this amount of time, then the subsystem goes in ERROR.")
    private long timeoutForOpening = 10000;

    @ConfigurationParameter(description = "timeout in milliseconds : if opening the autochanger latches last more than this amount of time, then the subsystem goes in ERROR.")
    private long timeoutForClosing = 10000;

    /**
     * Built on the inherited lock, so updateState and the status getters share a single lock.
     */
    private final Condition stateUpdated = lock.newCondition();

    protected volatile boolean updatingState = false;

    public SftFilterLatchModule(CompactIOModule filterSensorsDIO, DigitalSensor lockSensor, DigitalSensor unlockSensor, DigitalSensor filterPresenceSensor, LatchActuatorModule latchActuator) {
        this.filterSensorsDIO = filterSensorsDIO;
        this.lockSensor = lockSensor;
        this.unlockSensor = unlockSensor;
        this.filterPresenceSensor = filterPresenceSensor;
        this.latchActuator = latchActuator;
    }

    public long getTimeoutForClosing() {
        return timeoutForClosing;
    }

    public long getTimeoutForOpening() {
        return timeoutForOpening;
    }

    public DigitalSensor getFilterPresenceSensor() {
        return filterPresenceSensor;
    }

    public LatchActuatorModule getLatchActuator() {
        return latchActuator;
    }

    public DigitalSensor getLockSensor() {
        return lockSensor;
    }

    public DigitalSensor getUnlockSensor() {
        return unlockSensor;
    }
    
    /**
     * Always false here; its only use is the published status.
     */
    public boolean isControllerInFault() {
        return false;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if hardware is connected and ready.")
    public boolean myDevicesReady() {
        return (mainModule.allDevicesBooted());
    }

    @Override
    public boolean isActionCompleted(FcsEnumerations.MobileItemAction action) {
        // OPEN is done once the status is UNLOCKED, and CLOSE once it is LOCKED. ERROR or UNKNOWN
        // never counts as done, and any other action throws.
        if (action.equals(FcsEnumerations.MobileItemAction.OPEN)) {
            return getLockStatus().equals(FcsEnumerations.LockStatus.UNLOCKED);
        } else if (action.equals(FcsEnumerations.MobileItemAction.CLOSE)) {
            return getLockStatus().equals(FcsEnumerations.LockStatus.LOCKED);
        } else {
            throw new IllegalArgumentException("Action on latch must be OPEN or CLOSE");
        }
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        updateStateWithSensors();
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Reads latch sensors and updates latch state")
    public void updateStateWithSensors() {
        filterSensorsDIO.updateValue();
        // The DIO cache holds hex, so "ff" parses to 255; that single value then feeds all three
        // sensors.
        int filterSensorsValue = Integer.parseInt(filterSensorsDIO.getHexaValue(), 16);
        updateState(filterSensorsValue);
    }

    /**
     * Only starts the actuator; the message returned by open or close is discarded.
     */
    @Override
    public void startAction(FcsEnumerations.MobileItemAction action) throws FcsHardwareException {
        if (action.equals(FcsEnumerations.MobileItemAction.OPEN)) {
            latchActuator.open();
        } else if (action.equals(FcsEnumerations.MobileItemAction.CLOSE)) {
            latchActuator.close();
        } else {
            throw new IllegalArgumentException(name + "Action on latch must be OPEN or CLOSE");
        }
    }

    @Override
    public void abortAction(FcsEnumerations.MobileItemAction action, long delay) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only publishes data after an action; the sensors are not read again here.
     */
    @Override
    public void postAction(FcsEnumerations.MobileItemAction action) {
        publishData();
    }

    @Override
    public void quickStopAction(FcsEnumerations.MobileItemAction action, long delay) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Waits while updateState runs; an interrupt is logged and the wait resumes, so a finished
     * status is returned.
     */
    public FcsEnumerations.LockStatus getLockStatus() {
        lock.lock();
        try {
            while (updatingState) {
                try {
                    stateUpdated.await();
                } catch (InterruptedException ex) {
                    FCSLOG.error(name + ": getLockStatus was interrupted while waiting for update.");

                }
            }
            return lockStatus;
        } finally {
            lock.unlock();
        }
    }

    public void setLockStatus(FcsEnumerations.LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }

    public FcsEnumerations.FilterPresenceStatus getPresenceStatus() {
        lock.lock();
        try {
            while (updatingState) {
                try {
                    stateUpdated.await();
                } catch (InterruptedException ex) {
                    FCSLOG.error(name + ": getPresenceStatus was interrupted while waiting for update.");
                }
            }
            return presenceStatus;
        } finally {
            lock.unlock();
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 3, description = "Open latch")
    public String open() {
        updateStateWithSensors();

        // Only UNLOCKED counts as already open. LOCKED, UNKNOWN and ERROR go on to an open
        // action.
        if (getLockStatus().equals(FcsEnumerations.LockStatus.UNLOCKED)) {
            // Only UNLOCKED returns here without acting.
            return getName() + "is already OPEN";
        }

        CarouselModule carousel = (CarouselModule) getComponentLookup().getComponentByName("carousel");
        // The carousel is found by the name "carousel", and its clamps are not re-read before this
        // check, so the check uses the carousel's last known state.
        if (!carousel.isHoldingFilterAtStandby()) {
            throw new RejectedCommandException(name + "CANNOT OPEN LATCH at STANDBY : CAROUSEL is NOT HOLDING THE FILTER");
        }

        // The actuator is powered off only after a normal return from executeAction; an exception
        // from it skips this step.
        executeAction(FcsEnumerations.MobileItemAction.OPEN, timeoutForOpening);
        latchActuator.powerOff();
        return getName() + " is OPEN";
    }

    @Command(type = Command.CommandType.ACTION, level = 3, description = "Close latch")
    public String close() {
        updateStateWithSensors();

        // Only LOCKED counts as already closed; unlike open, closing has no carousel check.
        if (isLocked()) {
            return getName() + "is already CLOSED";
        }

        executeAction(FcsEnumerations.MobileItemAction.CLOSE, timeoutForClosing);
        latchActuator.powerOff();
        return getName() + " is CLOSED";

    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the latch is closed")
    public boolean isLocked() {
        return getLockStatus().equals(FcsEnumerations.LockStatus.LOCKED);
    }

    public void updateState(int value) {

        lock.lock();
        try {
            updatingState = true;

            // Each sensor takes its own reading from the shared value, and the statuses below are
            // derived from the results.
            filterPresenceSensor.updateValue(value);
            lockSensor.updateValue(value);
            unlockSensor.updateValue(value);

            if (filterPresenceSensor.isOn()) {
                this.presenceStatus = FcsEnumerations.FilterPresenceStatus.ENGAGED;
            } else {
                this.presenceStatus = FcsEnumerations.FilterPresenceStatus.NOFILTER;
            }

            locked = lockSensor.isOn();
            unlocked = unlockSensor.isOn();

            // Both sensors on gives ERROR, lock only gives LOCKED, unlock only gives UNLOCKED, and
            // neither gives UNKNOWN. Presence is ENGAGED when the presence sensor is on, otherwise
            // NOFILTER.
            inError = locked && unlocked;

            if (inError) {
                this.lockStatus = FcsEnumerations.LockStatus.ERROR;
            } else if (locked) {
                this.lockStatus = FcsEnumerations.LockStatus.LOCKED;
            } else if (unlocked) {
                this.lockStatus = FcsEnumerations.LockStatus.UNLOCKED;
            } else {
                this.lockStatus = FcsEnumerations.LockStatus.UNKNOWN;
            }
        } finally {
            // Cleared in finally, so a sensor exception still releases a waiting getter.
            updatingState = false;
            stateUpdated.signal();
            lock.unlock();
        }
        // Publishing happens after the lock is released and the flag cleared, so the getLockStatus
        // call it makes returns without waiting.
        publishData();
    }

    /**
     * Sensor values come from the last updateState, while the lock status goes through the waiting
     * getter.
     */
    public StatusDataPublishedByAutochangerLatch createStatusDataPublishedByLatch() {
        StatusDataPublishedByAutochangerLatch status = new StatusDataPublishedByAutochangerLatch();
        status.setName(name);
        status.setLockSensorValue(getLockSensor().isOn());
        status.setUnlockSensorValue(getUnlockSensor().isOn());
        status.setFilterPresenceSensorValue(getFilterPresenceSensor().isOn());
        status.setLockStatus(getLockStatus());
        status.setControllerInFault(isControllerInFault());
        return status;
    }

    @Override
    public void publishData() {
        // Published on the status bus under the key "autochangerLatch".
        getSubsystem().publishSubsystemDataOnStatusBus(new KeyValueData("autochangerLatch", createStatusDataPublishedByLatch()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        sb.append("/ lock sensor=");
        sb.append(lockSensor.getName());
        sb.append("/ unlock sensor=");
        sb.append(unlockSensor.getName());
        sb.append("/ filter presence sensor=");
        sb.append(filterPresenceSensor.getName());
        return sb.toString();
    }
}
