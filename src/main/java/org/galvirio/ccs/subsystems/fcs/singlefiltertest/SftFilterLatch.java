/*
 * Models one autochanger latch of the test bench. Three digital sensors fed from a shared
 * CompactIO input value give a filter presence status and a lock status, and a LatchActuator opens
 * or closes the latch. updateStateWithSensors reads the I/O node and passes the value to
 * updateState. updateState recomputes both statuses under the inherited lock, using an
 * updatingState flag and a condition that the getters wait on, then publishes. open and close read
 * the sensors, return early when the latch is already in the target state, run the inherited
 * executeAction with a timeout, and power the actuator off.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.util.concurrent.locks.Condition;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.DigitalSensor;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.MainModule;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByAutochangerLatch;
import org.galvirio.ccs.subsystems.fcs.common.MobileItem;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

public class SftFilterLatch extends MobileItem {
    
    @LookupField(strategy = LookupField.Strategy.TREE)
    private MainModule mainModule;
    
    /**
     * These hold the last raw lock and unlock sensor readings and whether both were on at once.
     * Only updateState sets them.
     */
    private boolean locked;
    private boolean unlocked;
    private boolean inError;
    private FcsEnumerations.FilterPresenceStatus presenceStatus = FcsEnumerations.FilterPresenceStatus.UNKNOWN; //engaged or not
    private FcsEnumerations.LockStatus lockStatus = FcsEnumerations.LockStatus.UNKNOWN;
    protected final LatchActuator latchActuator;
    
    protected DigitalSensor filterPresenceSensor;
    protected DigitalSensor lockSensor;
    protected DigitalSensor unlockSensor;
    /**
     * Shared I/O node whose input value is handed to all three sensors in updateState.
     */
    private final CompactIO filterSensorsDIO;
    
    @ConfigurationParameter(description = "timeout in milliseconds : if closing the autochanger latches last more than this amount of time, then the subsystem goes in ERROR.")
    private long timeoutForOpening = 10000;
    
    @ConfigurationParameter(description = "timeout in milliseconds : if opening the autochanger latches last more than this amount of time, then the subsystem goes in ERROR.")
    private long timeoutForClosing = 10000;
    
    /**
     * Created from the inherited lock, the same one that updateState and the status getters take.
     * It is signalled after each update.
     */
    private final Condition stateUpdated = lock.newCondition();
    
    /**
     * True if the latch sensors values are being updated.
     */
    protected volatile boolean updatingState = false;
    
    public SftFilterLatch(CompactIO filterSensorsDIO, DigitalSensor lockSensor, DigitalSensor unlockSensor, DigitalSensor filterPresenceSensor, LatchActuator latchActuator) {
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
    
    public LatchActuator getLatchActuator() {
        return latchActuator;
    }
    
    public DigitalSensor getLockSensor() {
        return lockSensor;
    }
    
    public DigitalSensor getUnlockSensor() {
        return unlockSensor;
    }
    
    public boolean isControllerInFault() { 
        return false;
    }
    
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if hardware is connected and ready.")
    
    @Override
    public boolean myDevicesReady() {
        // Delegates to the MainModule found by the TREE lookup, so readiness means all devices
        // booted, not only this latch's I/O node.
        return mainModule.allDevicesBooted();
    }
    
    /**
     * Checks the cached lockStatus, not a new sensor read. OPEN is complete at UNLOCKED and CLOSE
     * at LOCKED; any other action throws.
     */
    @Override
    public boolean isActionCompleted(FcsEnumerations.MobileItemAction action) {
        if (action.equals(FcsEnumerations.MobileItemAction.OPEN)) {
            return this.getLockStatus().equals(FcsEnumerations.LockStatus.UNLOCKED);
        } else if (action.equals(FcsEnumerations.MobileItemAction.CLOSE)) {
            return this.getLockStatus().equals(FcsEnumerations.LockStatus.LOCKED);
        } else {
            throw new IllegalArgumentException("Action on latch must be OPEN or CLOSE");
        }
    }
    
    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        // Does the same full sensor read as the command, so each completion check sees fresh
        // hardware state.
        updateStateWithSensors();
    }
    
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Reads latch sensors and updates latch state")
    public void updateStateWithSensors() {
        // updateValue must run first, because getValue only returns what the last read stored.
        filterSensorsDIO.updateValue();
        int filterSensorsValue = filterSensorsDIO.getValue();
        updateState(filterSensorsValue);
    }
    
 
    @Override
    public void startAction(FcsEnumerations.MobileItemAction action) throws FcsHardwareException {
        if (action.equals(FcsEnumerations.MobileItemAction.OPEN)) {
            latchActuator.open();
        } else if (action.equals(FcsEnumerations.MobileItemAction.CLOSE)) {
            latchActuator.close();
        } else {
            throw new IllegalArgumentException(this.name + "Action on latch must be OPEN or CLOSE");
        }
    }
    
    @Override
    public void abortAction(FcsEnumerations.MobileItemAction action, long delay) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * An interrupt during await is only logged, and the interrupt status is not kept. The loop
     * keeps waiting while updatingState stays true.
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
    
    /**
     * Sets lockStatus without taking the lock or the updatingState flag. The next updateState
     * overwrites it.
     */
    public void setLockStatus(FcsEnumerations.LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }
    
    /**
     * Follows the same waiting rule as getLockStatus.
     */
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
        // Only UNLOCKED returns here without moving the latch. LOCKED, UNKNOWN and ERROR go on to
        // an open action.
        if (getLockStatus().equals(FcsEnumerations.LockStatus.UNLOCKED)) {
            return getName() + "is already OPEN";
        }
        
        // The carousel is fetched by the component path "carousel". Opening is refused unless it
        // reports holding the filter at standby.
        Carousel carousel = (Carousel) s.getComponentLookup().getComponentByPath("carousel");
        if (!carousel.isHoldingFilterAtStandby()) {
            throw new RejectedCommandException(name + "CANNOT OPEN LATCH at STANDBY : CAROUSEL is NOT HOLDING THE FILTER");
        }
        
        // Timed open through the inherited executeAction. The actuator is powered off only after
        // it returns, so an exception from it skips powerOff.
        executeAction(FcsEnumerations.MobileItemAction.OPEN, timeoutForOpening);
        
        latchActuator.powerOff();
        return getName() + " is OPEN";
        
    }
    
    @Command(type = Command.CommandType.ACTION, level = 3, description = "Close latch")
    public String close() {
        updateStateWithSensors();
        // Unlike open, close needs no carousel check and proceeds from UNLOCKED, UNKNOWN or ERROR.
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
            filterPresenceSensor.updateValue(value);
            lockSensor.updateValue(value);
            unlockSensor.updateValue(value);
            // Each sensor takes the whole input value. Presence is ENGAGED when its sensor is on
            // and NOFILTER otherwise.
            if (filterPresenceSensor.isOn()) {
                this.presenceStatus = FcsEnumerations.FilterPresenceStatus.ENGAGED;
            } else {
                this.presenceStatus = FcsEnumerations.FilterPresenceStatus.NOFILTER;
            }
            locked = lockSensor.isOn();
            unlocked = unlockSensor.isOn();
            // Both sensors on gives ERROR, lock only gives LOCKED, unlock only gives UNLOCKED, and
            // neither gives UNKNOWN. For example, lock on and unlock off gives LOCKED.
            inError = locked && unlocked;
            if (inError) {
                lockStatus = FcsEnumerations.LockStatus.ERROR;
            } else if (locked) {
                lockStatus = FcsEnumerations.LockStatus.LOCKED;
            } else if (unlocked) {
                lockStatus = FcsEnumerations.LockStatus.UNLOCKED;
            } else {
                lockStatus = FcsEnumerations.LockStatus.UNKNOWN;
            }
        } finally {
            // Reset in finally, so the flag is cleared even if a sensor update throws. signal
            // wakes only one waiting getter.
            updatingState = false;
            stateUpdated.signal();
            lock.unlock();
        }
        // Published after unlocking; createStatusDataPublishedByLatch takes the lock again through
        // getLockStatus.
        publishData();
    }
    
    public StatusDataPublishedByAutochangerLatch createStatusDataPublishedByLatch() {
        StatusDataPublishedByAutochangerLatch status = new StatusDataPublishedByAutochangerLatch();
        // Publishes the raw sensor states plus the decoded lock status. Controller fault is always
        // false for this latch.
        status.setLockSensorValue(getLockSensor().isOn());
        status.setUnlockSensorValue(getUnlockSensor().isOn());
        status.setFilterPresenceSensorValue(getFilterPresenceSensor().isOn());
        status.setLockStatus(getLockStatus());
        status.setControllerInFault(isControllerInFault());
        return status;
    }
    
    @Override
    public void publishData() {
        s.publishSubsystemDataOnStatusBus(new KeyValueData(this.name, createStatusDataPublishedByLatch()));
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
    
    @Override
    public void quickStopAction(FcsEnumerations.MobileItemAction action, long delay) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
