/*
 * Models one filter latch. An actuator drives the latch open or closed, and three digital sensors
 * report lock, unlock and filter presence. All three are decoded from one hexadecimal value read
 * from a shared compact I/O module. open and close first refresh the state from the sensors and
 * return at once if the latch is already in the requested state. Otherwise they hand an OPEN or
 * CLOSE action with its timeout to the inherited executeAction, then power the actuator off.
 * updateState rewrites the cached presence and lock status under the inherited lock and then
 * publishes status data; the status getters take the same lock, so they see either the whole
 * update or none of it. initModule must run before any sensor read, because it resolves the I/O
 * module and sets both statuses to UNKNOWN.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.util.concurrent.locks.Condition;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.CarouselModule;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.MainModule;
import org.galvirio.ccs.subsystems.fcs.NumericSensor;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByAutochangerLatch;
import org.galvirio.ccs.subsystems.fcs.common.FilterLatch;
import org.galvirio.ccs.subsystems.fcs.common.MobileItemModule;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

public class FilterLatchModule extends MobileItemModule implements FilterLatch {
    
    // common latch private attributes 
    private boolean filterEngaged;
    /**
     * locked, unlocked and inError hold the raw sensor decoding from the last updateState;
     * lockStatus is derived from them.
     */
    private boolean locked;
    private boolean unlocked;
    private boolean inError;
    /**
     * Both statuses start as UNKNOWN in initModule and are changed only by updateState or
     * setLockStatus.
     */
    private FcsEnumerations.FilterPresenceInLatchStatus presenceStatus;
    private FcsEnumerations.LockStatus lockStatus;
    
    LatchActuatorModule latchActuator; // actuator controlling the latch
    
    /**
     * Each sensor decodes its own bit from the same hex value passed to updateState.
     */
    protected NumericSensor filterPresenceSensor, lockSensor, unlockSensor;

    // ACTUAL ATTRIBUTES ---------------
    CompactIOModule filterSensorsDIO;
    /**
     * Resolved to filterSensorsDIO by name in initModule.
     */
    String filterSensorsDIOName;
    
    // synchro 
    final Condition stateUpdated = lock.newCondition();
    /**
     * True only while updateState holds the lock. The getters wait on stateUpdated while it is
     * set.
     */
    protected volatile boolean updatingState=false;
    
    /**
     * The opening timeout is used by open and the closing timeout by close; both can be changed
     * through the configuration setters.
     */
    private long timeoutForOpening, timeoutForClosing;
    
    public FilterLatchModule(String moduleName, int aTickMillis, long timeoutForClosing, long timeoutForOpening,
            String filterSensorsDIOName, NumericSensor lockSensor, NumericSensor unlockSensor, NumericSensor filterPresenceSensor, LatchActuatorModule latchActuator){
        super(moduleName, aTickMillis);
        this.timeoutForClosing=timeoutForClosing;
        this.timeoutForOpening=timeoutForOpening;
        this.filterSensorsDIOName=filterSensorsDIOName;
        this.lockSensor=lockSensor;
        this.unlockSensor = unlockSensor;
        this.filterPresenceSensor=filterPresenceSensor;
        this.latchActuator = latchActuator;
    }



    @ConfigChanger
    public void setTimeoutForClosing(long timeoutForClosing) {
        this.timeoutForClosing = timeoutForClosing;
    }
    
    @ConfigChanger
    public void setTimeoutForOpening(long timeoutForOpening) {
        this.timeoutForOpening = timeoutForOpening;
    }

    /**
     * @return the timeoutForClosing
     */
    public long getTimeoutForClosing() {
        return timeoutForClosing;
    }

    /**
     * @return the timeoutForOpening
     */
    public long getTimeoutForOpening() {
        return timeoutForOpening;
    }

    public NumericSensor getFilterPresenceSensor() {
        return filterPresenceSensor;
    }

    public LatchActuatorModule getLatchActuator() {
        return latchActuator;
    }

    public NumericSensor getLockSensor() {
        return lockSensor;
    }

    public NumericSensor getUnlockSensor() {
        return unlockSensor;
    }
    
    /**
     * The latch has no controller fault reporting, so this always reports no fault.
     */
    public boolean isControllerInFault(){
        return false;
    }
    
    @Override
    public void initModule() {
        // The I/O module is found by the configured name; if that component is not a
        // CompactIOModule, the cast throws here.
        this.filterSensorsDIO= (CompactIOModule) this.getComponentByName(filterSensorsDIOName);
        lockStatus=FcsEnumerations.LockStatus.UNKNOWN;
        presenceStatus=FcsEnumerations.FilterPresenceInLatchStatus.UNKNOWN;
        filterEngaged=false;
    }
    
    @Override
    @Command(type=Command.CommandType.QUERY, level = 1, description = "Returns true if hardware is connected and ready.")
    public boolean isHardwareReady() {
        // Readiness is that of the "main" component, not of this latch or its I/O module.
        return ((MainModule)this.getComponentByName("main")).isHardwareReady();
    }

    @Override
    public boolean isActionCompleted(FcsEnumerations.MobileItemAction action) {
        // OPEN counts as done only on UNLOCKED and CLOSE only on LOCKED. UNKNOWN or ERROR leaves
        // either action incomplete, and any other action throws.
        if (action.equals(FcsEnumerations.MobileItemAction.OPEN)) {
            return getLockStatus().equals(FcsEnumerations.LockStatus.UNLOCKED);
        } else if (action.equals(FcsEnumerations.MobileItemAction.CLOSE)) {
            return getLockStatus().equals(FcsEnumerations.LockStatus.LOCKED);
        } else throw new IllegalArgumentException("Action on latch must be OPEN or CLOSE");
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() throws Exception {
        // The completion check needs nothing beyond a fresh sensor read.
        updateStateWithSensors();
    }

    @Command(level = 1, description = "Read latch sensors and update latch state", type=Command.CommandType.QUERY)
    public void updateStateWithSensors() throws Exception {
        // The I/O module is asked for a new reading before its hex value is taken, so the state
        // reflects the hardware at this call.
        filterSensorsDIO.updateValue();
        String filterSensorsHexaValue = filterSensorsDIO.getHexaValue();
        updateState(filterSensorsHexaValue);
    }
    
    @Override
    public void startAction(FcsEnumerations.MobileItemAction action) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException {
        if (action.equals(FcsEnumerations.MobileItemAction.OPEN)) {
            // Only starts the actuator; completion is judged from the sensors through
            // isActionCompleted.
            latchActuator.open();
        } else if (action.equals(FcsEnumerations.MobileItemAction.CLOSE)) {
            latchActuator.close();
        } else throw new IllegalArgumentException(this.getName()+  "Action on latch must be OPEN or CLOSE");
    }

    @Override
    public void abortAction(FcsEnumerations.MobileItemAction action, long delay) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postAction(FcsEnumerations.MobileItemAction action) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException {
    }

    public FcsEnumerations.LockStatus getLockStatus() {
        lock.lock();
        try {
            // Waits for any update in progress so that a half-written status is never returned. An
            // interrupt is logged and the wait resumes.
            while (updatingState) {
                try {
                    stateUpdated.await();
                } catch (InterruptedException e) {
                    fcslog.error(name+": getLockStatus was interrupted while waiting for update.");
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

    public FcsEnumerations.FilterPresenceInLatchStatus getPresenceStatus() {
        lock.lock();
        try {
            // Same waiting rule as getLockStatus, applied to the presence status.
            while (updatingState) {
                try {
                    stateUpdated.await();
                } catch (InterruptedException e) {
                    fcslog.error(name+": getPresenceStatus was interrupted while waiting for update.");
                }
            }
            return presenceStatus;
        } finally {
            lock.unlock();
        }

    }

    public StatusDataPublishedByAutochangerLatch getStatusData(){
        // The status object is built from this latch by a utility class; publishData sends it out.
        return FcsUtils.createStatusDataPublishedByLatch(this);
    }
    
    @Command(level=3, description="Open latch", type=Command.CommandType.ACTION)
    public String open() throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, Exception{
        // Sensors are read first so the status reflects the hardware now. Only UNLOCKED is
        // reported as already open: LOCKED, UNKNOWN and ERROR go on to an open action.
        updateStateWithSensors();
        if(this.getLockStatus().equals(FcsEnumerations.LockStatus.UNLOCKED)) return this.getName()+"is already OPEN";
        // Opening also requires the carousel to hold the filter at standby. Otherwise
        // BadCommandException is thrown before the actuator moves.
        CarouselModule carousel = (CarouselModule) environment.getComponentByName("carousel");
        if(!carousel.isHoldingFilterAtStandby()) throw new BadCommandException(this.getName()+"CANNOT OPEN LATCH at STANDBY : CAROUSEL is NOT HOLDING THE FILTER");
        executeAction(FcsEnumerations.MobileItemAction.OPEN, timeoutForOpening);
        // The actuator is powered off only after executeAction returns normally.
        latchActuator.powerOff();
        return this.getName()+" is OPEN";
    }
    
    @Command(level=3, description="Close latch", type=Command.CommandType.ACTION)
    public String close() throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, Exception{
        // Unlike open, closing does not check the carousel. Only LOCKED counts as already closed,
        // so UNKNOWN, UNLOCKED and ERROR all lead to a close action.
        updateStateWithSensors();
        if(this.isLocked()) return this.getName()+"is already CLOSED";
        executeAction(FcsEnumerations.MobileItemAction.CLOSE, timeoutForClosing);
        latchActuator.powerOff();
        return this.getName()+" is CLOSED";
    }
    
    @Command(level=1, description = "Return true if the latch is closed", type=Command.CommandType.QUERY)
    public boolean isLocked(){
        return this.getLockStatus().equals(FcsEnumerations.LockStatus.LOCKED);
    }
    
    public void updateState(String hexaValue) {
        lock.lock();
        try {
            // The flag is raised under the lock and cleared in finally, so it cannot stay set if a
            // sensor update throws.
            updatingState = true;
            filterPresenceSensor.updateValue(hexaValue);
            lockSensor.updateValue(hexaValue);
            unlockSensor.updateValue(hexaValue);

            // A presence reading of 1 means ENGAGED; any other value means NOFILTER.
            if (filterPresenceSensor.getDigitalValue() == 1) {
                filterEngaged = true;
                presenceStatus = FcsEnumerations.FilterPresenceInLatchStatus.ENGAGED;
            } else {
                filterEngaged = false;
                presenceStatus = FcsEnumerations.FilterPresenceInLatchStatus.NOFILTER;
            }

            locked = (lockSensor.getDigitalValue() == 1);
            unlocked = (unlockSensor.getDigitalValue() == 1);
            // Both sensors at 1 gives ERROR; lock 1 and unlock 0 gives LOCKED; lock 0 and unlock 1
            // gives UNLOCKED; both at 0 gives UNKNOWN.
            inError = (locked && unlocked);
            if (inError) {
                lockStatus = FcsEnumerations.LockStatus.ERROR;
            } else if (locked) {
                lockStatus =FcsEnumerations.LockStatus.LOCKED;
            } else if (unlocked) {
                lockStatus = FcsEnumerations.LockStatus.UNLOCKED;
            } else {
                lockStatus = FcsEnumerations.LockStatus.UNKNOWN;
            }
        }
        finally{
            updatingState=false;
            // signal wakes a single waiting getter.
            stateUpdated.signal();
            lock.unlock();
        }
        // Publishing happens after the lock is released; it is skipped if the update threw.
        this.publishData();
    }
    
    @Override
    public void publishData() {
        // Status is published under the key "autochangerLatch".
        this.getSubsystem().publishStatus("autochangerLatch", this.getStatusData());
    }
    
    @Override
    public String toString() {
        // With a latch "L1" and sensors "lk", "ulk" and "fp" this gives "L1/ lock sensor=lk/
        // unlock sensor=ulk/ filter presence sensor=fp".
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
    public void quickStopAction(FcsEnumerations.MobileItemAction action, long delay) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private static class LatchError extends Exception {

        FilterLatchModule latch;

        public LatchError(String message, FilterLatchModule latch) {
            super(message);
            this.latch = latch;
        }
    }

}
