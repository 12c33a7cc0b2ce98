package org.galvirio.ccs.subsystems.fcs;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.bus.KVList;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterPresenceInLatchStatus;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.MobileItemAction;
import org.galvirio.ccs.subsystems.fcs.common.MobileItemModule;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * Module used to read lock and unlock sensor to detect failure to latch/unlatch
 * a filter. It can also test if a filter is present in latch.
 *
  */
public class FilterLatchModule extends MobileItemModule {

    /////////////////////////////
    // PRIVATE DATA MEMBERS
    private boolean filterEngaged = false;
    private boolean locked = false;
    private boolean unlocked = false;
    private boolean inError = false;
    private FcsEnumerations.FilterPresenceInLatchStatus presenceStatus;
    private FcsEnumerations.LockStatus lockStatus;
    LatchActuatorModule latchActuator;

    //    Latch state (derived from sensors)
    protected NumericSensor filterPresenceSensor;//becomes high (=1) is a filter is engaged in the latch
    protected NumericSensor lockSensor; //becomes high (=1) when latch is closed
    protected NumericSensor unlockSensor;//becomes high (=1) when latch is open

    CompactIOModule filterSensorsDIO;//modue managing 3 sensor indicating latch state
    String filterSensorsDIOName;

    /**
     * exception thrown when encounter error latch hardware. It carries data
     * about autoChanger state when error occurred
     */
    private static class LatchError extends Exception {

        /**
         * The latch module in which the hardware error occurred, kept so a handler can read its
         * state.
         */
        FilterLatchModule latch;

        public LatchError(String message, FilterLatchModule latch) {
            super(message);
            this.latch = latch;
        }
    }

    /** 
     * Condition satisfied when sensor states are totally updated and not under update.
     */
    final Condition stateUpdated = lock.newCondition();
    
    /** 
     * True whenever the state updating is in progress.
     */
    protected volatile boolean updatingState = false;

    //////////////////////
    //TIMEOUTS
    private long  timeoutForOpening;// timeout (in msec) used to wait until the latch opens
    private long  timeoutForClosing;// timeout (in msec) used to wait until the latch closes

    /**
     *
     * @param moduleName name of the module
     * @param aTickMillis tick
     * @param timeoutForClosing timeout in millis to wait for latch closing
     * @param timeoutForOpening timeout in millis to wait for latch opening
     * @param filterSensorsDIOName name of DIO module connecting filter sensors
     * @param lockSensor sensor position in io input vector telling if lock is
     * closed
     * @param unlockSensor sensor position in io input vector telling if latch
     * is open
     * @param filterPresenceSensor sensor position in io input vector telling if
     * filter is present in latch
     */
    public FilterLatchModule(String moduleName, int aTickMillis, long timeoutForClosing, long timeoutForOpening,
            String filterSensorsDIOName, NumericSensor lockSensor, NumericSensor unlockSensor, NumericSensor filterPresenceSensor,LatchActuatorModule latchActuator) {
        super(moduleName, aTickMillis);
        this.timeoutForClosing = timeoutForClosing;
        this.timeoutForOpening = timeoutForOpening;
        this.filterSensorsDIOName = filterSensorsDIOName;
        this.lockSensor = lockSensor;
        this.unlockSensor = unlockSensor;
        this.filterPresenceSensor = filterPresenceSensor;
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

    public long getTimeoutForClosing() {
        return timeoutForClosing;
    }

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

    @Override
    public void initModule() {
        // Fails with ClassCastException if the module named filterSensorsDIOName is not a
        // CompactIOModule. Statuses start UNKNOWN until the first sensor read.
        filterSensorsDIO = (CompactIOModule) getModule(filterSensorsDIOName);
        lockStatus = LockStatus.UNKNOWN;
        presenceStatus = FilterPresenceInLatchStatus.UNKNOWN;
        filterEngaged = false;
    }

    /**
     * true if hardware is connected and ready
     *
     * @return
     */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if hardware is connected and ready.")
    public boolean isHardwareReady() {
        return ((MainModule) (getModule("main"))).isHardwareReady();
    }
    ///////////////////////// ACTIONS : inherited from MobileItem ///////////////////

    /**
     * Return true is the command triggered is completed
     *
     * @param action
     * @return
     */
    @Override
    public boolean isActionCompleted(MobileItemAction action) {
        // OPEN is complete only at UNLOCKED and CLOSE only at LOCKED. UNKNOWN and ERROR count as
        // not complete, and any other action throws.
        if(action.equals(FcsEnumerations.MobileItemAction.OPEN))
            return getLockStatus().equals(FcsEnumerations.LockStatus.UNLOCKED);
        else if(action.equals(FcsEnumerations.MobileItemAction.CLOSE))
            return getLockStatus().equals(FcsEnumerations.LockStatus.LOCKED);
        else
            throw new IllegalArgumentException("Action on latch must be OPEN or CLOSE");
    }

    /**
     * Update latch state with sensors before checking if action is completed.
     * @throws java.lang.Exception
     */
    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() throws Exception {
        // Sensors are re-read first so the completion check never uses a stale lock status.
        updateStateWithSensors();
        
    }

    @Command(level = 1, description = "Read latch sensors and update latch state", type = Command.CommandType.QUERY)
    public void updateStateWithSensors() throws Exception{
        // Refreshes the DIO input before taking its hex string. Reading the string first would
        // parse the previous sample.
        filterSensorsDIO.updateValue();
        String filterSensorsHexaValue = filterSensorsDIO.getHexaValue();
        updateState(filterSensorsHexaValue);
    }

    /**
     * start an action
     *
     * @param action
     * @throws BadCommandException
     * @throws ErrorInCommandExecutionException
     * @throws FcsHardwareException
     */
    @Override
    public void startAction(MobileItemAction action) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException {
        if(action.equals(MobileItemAction.OPEN)){
            latchActuator.open();
        }else if(action.equals(MobileItemAction.CLOSE)){
            latchActuator.close();
        }else{
            throw new IllegalArgumentException(getName() + "Action on latch must be OPEN or CLOSE");
        }
    }

    /**
     * Stop action
     *
     * @param action
     * @throws BadCommandException
     * @throws ErrorInCommandExecutionException
     * @throws FcsHardwareException
     */
    @Override
    public void stopAction(MobileItemAction action, long delay) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postAction(MobileItemAction action) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException {
    }

    ///////////////////////// GETTERS ///////////////////////////////////////////

    /**
     * return the lock status of the latch
     *
     * @return
     */
    public LockStatus getLockStatus() {
        lock.lock();
        try{
            // Waits while an update is flagged. An interrupt is logged and the wait resumes, so
            // the thread's interrupt status is not kept.
            while (updatingState) {
                try {
                    stateUpdated.await();
                } catch (InterruptedException e) {
                    fcslog.error(name + ": getLockStatus was interrupted while waiting for update.");
                }
            }
            return lockStatus;
        }finally{
            lock.unlock();
        }
    }

    public void setLockStatus(LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }

    /**
     * return if filter is engaged in latch
     *
     * @return
     */
    public FilterPresenceInLatchStatus getPresenceStatus() {
        lock.lock();
        try {
            // Same wait rule as getLockStatus.
            while (updatingState) {
                try {
                    stateUpdated.await();
                } catch (InterruptedException e) {
                    fcslog.error(name + ": getPresenceStatus was interrupted while waiting for update.");
                }
            }
            return presenceStatus;
        } finally {
            lock.unlock();
        }
    }

    // RETURN STATUS OF LATCH
    public StatusDataPublishedByLatch getStatusData() {
        StatusDataPublishedByLatch status = FcsUtils.createStatusDataPublishedByLatch(this);
        return status;
    }
///////////////////////// COMMANDS ////////////////////////////////

    /**
     * open the latch
     *
     * @return a message telling the latch state
     * @throws BadCommandException
     * @throws ErrorInCommandExecutionException
     * @throws FcsHardwareException
     */
    @Command(level = 3, description = "Open latch", type = CommandType.ACTION)
    public String open() throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, Exception {
        // Sensors are read before the check so the decision reflects the current latch position.
        updateStateWithSensors();

        // Only UNLOCKED short-circuits. LOCKED, UNKNOWN and ERROR all go on to an open action.
        if (getLockStatus().equals(LockStatus.UNLOCKED)) {
            return getName() + "is already OPEN";
        }
        //open the latch only if the carousel is holding the filter standby
        CarouselModule carousel = (CarouselModule) environment.getComponentByName("carousel");
        // Refuses to open unless the carousel holds the filter at standby.
        if (!carousel.isHoldingFilterAtStandby()) {
            throw new BadCommandException(getName() + "CANNOT OPEN LATCH at STANDBY : CAROUSEL is NOT HOLDING THE FILTER");
        }
        executeAction(MobileItemAction.OPEN, timeoutForOpening);
        // Reached only when executeAction returns normally. If it throws, the actuator is not
        // powered off here.
        latchActuator.powerOff();
        return getName() + " is OPEN";
    }

    /**
     * close the latch
     *
     * @return a message telling the latch state
     * @throws BadCommandException
     * @throws ErrorInCommandExecutionException
     * @throws FcsHardwareException
     */
    @Command(level = 3, description = "Close latch", type = CommandType.ACTION)
    public String close() throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, Exception {
        updateStateWithSensors();
        // Only LOCKED short-circuits. UNLOCKED, UNKNOWN and ERROR all go on to a close action.
        if (isLocked()) {
            return getName() + "is already CLOSED";
        }
        executeAction(MobileItemAction.CLOSE, timeoutForClosing);
        latchActuator.powerOff();
        return getName() + " is CLOSED";
    }


    /**
     * The DIO input vector is parsed and latch state is updated
     * Enumerations representing latch status are udpated as well.
     * @param hexaValue
     */
    public void updateState(String hexaValue) {
        lock.lock();
        try {
            // The three sensors are parsed from one hex sample and the statuses are derived from
            // it under the lock, so a reader never sees statuses from two different samples.
            updatingState = true;
            filterPresenceSensor.updateValue(hexaValue);
            lockSensor.updateValue(hexaValue);
            unlockSensor.updateValue(hexaValue);
            // Presence only: 1 gives ENGAGED, any other value gives NOFILTER.
            if (filterPresenceSensor.getDigitalValue() == 1) {
                filterEngaged = true;
                presenceStatus = FilterPresenceInLatchStatus.ENGAGED;
            } else {
                filterEngaged = false;
                presenceStatus = FilterPresenceInLatchStatus.NOFILTER;
            }
            locked = (lockSensor.getDigitalValue() == 1);
            unlocked = (unlockSensor.getDigitalValue() == 1);
            // Both lock and unlock sensors high is contradictory. It is tested first so such a
            // reading becomes ERROR rather than LOCKED.
            inError = locked && unlocked;

            if (inError) {
                lockStatus = LockStatus.ERROR;
            } else if (locked) {
                lockStatus = LockStatus.LOCKED;
            } else if (unlocked) {
                lockStatus = LockStatus.UNLOCKED;
            } else {
                // Neither sensor high, for example while the latch is moving, gives UNKNOWN.
                lockStatus = LockStatus.UNKNOWN;
            }
        } finally {
            // Cleared and signalled in finally so a sensor parsing failure never leaves readers
            // waiting on stateUpdated.
            updatingState = false;
            stateUpdated.signal();
            lock.unlock();
        }
        // Published after the lock is released, so publishing runs without holding it. Not reached
        // if parsing threw.
        publishData();
    }

    /**
     * Publish trending data for certain latch properties that we want to see in trending.
     */
    @Deprecated
    public void publishTrendingData(StatusDataPublishedByLatch status){
        long timeStamp = System.currentTimeMillis();
        ArrayList<ValueNotification> trendingValues = new ArrayList<>();
        trendingValues.add(new ValueNotification(getName()+"/lockStatus",
                        status.getLockStatus(), timeStamp));
        trendingValues.add(new ValueNotification(getName()+"/lockSensorValue",
                        status.getLockSensorValue(), timeStamp));
        trendingValues.add(new ValueNotification(getName()+"/unlockSensorValue",
                        status.getUnlockSensorValue(), timeStamp));
        trendingValues.add(new ValueNotification(getName()+"/filterPositionSensorValue",
                        status.getFilterPositionSensorValue(), timeStamp));
        publishData(trendingValues);
    }

    @Deprecated
    public void publishLatchData() {
        KVList kvlist = new KVList(7);
        long timestamp = System.currentTimeMillis();
        kvlist.add("dataType", "autochangerLatch");
        kvlist.add(getName() + "/lockStatus", lockStatus.toString());
        // Publishes the raw digital sensor fields read directly, without waiting on the update
        // lock.
        kvlist.add(getName() + "/lockSensorValue", lockSensor.digitalValue);
        kvlist.add(getName() + "/unlockSensorValue", unlockSensor.digitalValue);
        kvlist.add(getName() + "/filterPositionSensorValue", filterPresenceSensor.digitalValue);
        publish(timestamp, kvlist);
    }

    public void publishData(){
        StatusDataPublishedByLatch status =getStatusData();
        publish("autochangerLatch", status);
    }

    @Command(level = 1, description = "Return true if the latch is closed", type = CommandType.QUERY)
    public boolean isLocked() {
        return getLockStatus().equals(LockStatus.LOCKED);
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
