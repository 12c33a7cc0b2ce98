/*
 * Models a filter autochanger built from two latches and two trucks, whose states are read from
 * two digital input modules resolved by path in init, so init must run before any sensor update.
 * Each update method reads one input value, hands the same sample to both paired parts, and stores
 * a single shared state only when the pair agrees. Latch state and truck location are written
 * under the inherited lock; their getters wait on a condition while an update flag is set. The
 * grab and ungrab commands chain the subclass's abstract truck moves with latch actions and update
 * the loaded-filter record. A status snapshot is published every second, and again after each
 * sensor update or truck event.
 */
package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.time.Duration;
import java.util.concurrent.locks.Condition;
import java.util.logging.Level;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;
import org.galvirio.ccs.subsystems.fcs.Filter;
import org.galvirio.ccs.subsystems.fcs.MainModule;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByBasicAutoChanger;
import org.galvirio.ccs.subsystems.fcs.common.FilterHolder;
import org.galvirio.ccs.subsystems.fcs.common.MobileItem;
import org.galvirio.ccs.subsystems.fcs.common.ModuleState;
import org.galvirio.ccs.subsystems.fcs.errors.ClampsOrLatchesDisagreeException;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * An AutoChanger can open/close latches, grab/ungrab filter from the carousel
 * thanks to sensors. It can be in different states which represent the current
 * situation of the filter between the trucks and the latches.
*/
public abstract class BasicAutoChanger extends MobileItem implements FilterHolder, TruckMotorListener {
    
    /**
     * Both services are injected from the component tree; mainModule is used only by
     * myDevicesReady, and periodicTaskService only by build.
     */
    @LookupField(strategy = LookupField.Strategy.TREE) private MainModule mainModule;
    @LookupField(strategy = LookupField.Strategy.TREE) private AgentPeriodicTaskService periodicTaskService;
    /**
     * These hold component paths that init resolves into the two CompactIO fields; changing a name
     * through its setter does not change the resolved DIO until init runs again.
     */
    @ConfigurationParameter(description = "The name of the DIO where the rails sensors are plugged.")
   private String railsSensorsDIOName;
    @ConfigurationParameter(description = "The name of the DIO where the filter sensors are plugged.")
    private String filterSensorsDIOName;

    /**
     * trucksEmpty is set directly by grab and ungrab, and recomputed on every latch sensor update,
     * where it is false only when the latches are LOCKED and the filter presence is ENGAGED.
     */
    private boolean trucksEmpty;
    private Filter filterOnTrucks;
    /**
     * Stays UNKNOWN until updateTrucksLocationWithSensors finds both trucks at the same location
     * and copies it here.
     */
    private FcsEnumerations.AutoChangerTrucksLocation trucksLocation = FcsEnumerations.AutoChangerTrucksLocation.UNKNOWN;

    @LookupField(strategy = LookupField.Strategy.SIBLINGS, pathFilter = "carousel")
    protected Carousel carousel;

    /**
     * The latches are fixed at construction, while the trucks are protected and non-final, so
     * subclasses can reach or replace them.
     */
    private final SftFilterLatch latchXminus, latchXplus;
    protected TruckModule truckXminus, truckXplus;
    private CompactIO railsSensorsDIO;
    private CompactIO filterSensorsDIO;
    public final static String publishedByAutoChangerOutputName = "publishedByAutoChanger";

    /**
     * These are volatile so the plain getters can read them without the lock; the latch and
     * location fields are written while the lock is held.
     */
    protected volatile ModuleState state = ModuleState.HALTED;
    private volatile FcsEnumerations.FilterPresenceStatus presenceStatus;
    protected volatile LockStatus latchesState = LockStatus.UNKNOWN;

    /**
     * While updatingLatches is true, getLatchesState blocks on stateUpdated instead of returning a
     * half-updated value.
     */
    protected volatile boolean updatingLatches = false;
    protected volatile boolean closingLatches = false;
    protected volatile boolean openingLatches = false;
    private volatile boolean updatingTrucksLocation = false;
    /**
     * Both conditions come from the inherited lock, so every await and signal on them must happen
     * while that lock is held.
     */
    private final Condition stateUpdated = lock.newCondition();
    private final Condition trucksLocationUpdated = lock.newCondition();
    /**
     * Computed in init as the larger of the two latches' timeouts, so a single wait covers the
     * slower latch.
     */
    protected long timeoutForOpeningLatches, timeoutForClosingLatches;
   
    /**
     * Only stores the parts and DIO paths; the DIOs themselves stay null until init looks them up.
     */
    public BasicAutoChanger(SftFilterLatch latchXminus, SftFilterLatch latchXplus, TruckModule truckXminus, TruckModule truckXplus, String railsSensorsDIOName, String filterSensorsDIOName) {
        this.latchXminus = latchXminus;
        this.latchXplus = latchXplus;
        this.truckXminus = truckXminus;
        this.truckXplus = truckXplus;
        this.railsSensorsDIOName = railsSensorsDIOName;
        this.filterSensorsDIOName = filterSensorsDIOName;
    }

    public CompactIO getRailsSensorsDIO() {
        return railsSensorsDIO;
    }

    public CompactIO getFilterSensorsDIO() {
        return filterSensorsDIO;
    }

    public Filter getFilterOnTrucks() {
        return filterOnTrucks;
    }

    public ModuleState getState() {
        return state;
    }

    public void setState(ModuleState state) {
        this.state = state;
    }

    public SftFilterLatch getLatchXminus() {
        return latchXminus;
    }

    public SftFilterLatch getLatchXplus() {
        return latchXplus;
    }

    public TruckModule getTruckXminus() {
        return truckXminus;
    }

    public TruckModule getTruckXplus() {
        return truckXplus;
    }

    public boolean isTrucksEmpty() {
        return trucksEmpty;
    }

    public void setTrucksEmpty(boolean isEmpty) {
        trucksEmpty = isEmpty;
    }

    public void setFilterOnTrucks(Filter filterOnTrucks) {
        this.filterOnTrucks = filterOnTrucks;
    }

    /**
     * Returns the literal "none" rather than null when no filter is recorded on the trucks.
     */
    public String getFilterOnTrucksName() {
        if (filterOnTrucks == null) {
            return "none";
        }
        return filterOnTrucks.getName();
    }

    public String getFilterSensorsDIOName() {
        return filterSensorsDIOName;
    }

    public void setFilterSensorsDIOName(String filterSensorsDIOName) {
        this.filterSensorsDIOName = filterSensorsDIOName;
    }

    public String getRailsSensorsDIOName() {
        return railsSensorsDIOName;
    }

    public void setRailsSensorsDIOName(String railsSensorsDIOName) {
        this.railsSensorsDIOName = railsSensorsDIOName;
    }

    public abstract boolean isMovingToStandback();

    public abstract boolean isMovingToStandby();

    /**
     * Resolves both DIOs from their configured paths and derives the latch timeouts. It then looks
     * up the trucks motor at the fixed path "sftTrucksMotor", throwing IllegalArgumentException if
     * it is absent, and registers this object so truck events reach onTruckEvent.
     */
    public void init() {
        FCSLOG.info("[AutoChangerModule] Initializing the Auto Changer module ");
        ComponentLookup lookup = s.getComponentLookup();
        filterSensorsDIO = (CompactIO) lookup.getComponentByPath(filterSensorsDIOName);
        railsSensorsDIO = (CompactIO) lookup.getComponentByPath(railsSensorsDIOName);
        // For example, with closing timeouts of 3000 and 4000, timeoutForClosingLatches becomes
        // 4000.
        timeoutForClosingLatches = Math.max(latchXminus.getTimeoutForClosing(), latchXplus.getTimeoutForClosing());
        timeoutForOpeningLatches  = Math.max(latchXminus.getTimeoutForOpening(), latchXplus.getTimeoutForOpening());     
        SftTruckMotor sftTrucksMotor=(SftTruckMotor) lookup.getComponentByPath("sftTrucksMotor");
        if(sftTrucksMotor==null) {
            FCSLOG.error(name+"==>>> sftTrucksMotor == null - Please fix groovy description file.");
            throw new IllegalArgumentException(name+"==>>> null sftTrucksMotor - fix groovy description file.");
        }
        sftTrucksMotor.setTruckMotorListener(this);
    }

    /**
     * Schedules the fixed-rate task "ac-tick", which calls publishData once per second and logs at
     * WARNING level.
     */
    public void build() {
        periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask("ac-tick", this::publishData).withIsFixedRate(true).withLogLevel(Level.WARNING).withPeriod(Duration.ofSeconds(1)));
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if hardware is connected and ready.")
    public boolean myDevicesReady() {
        return mainModule.allDevicesBooted();
    }

    @Override
    public void onTruckEvent(){
        FCSLOG.debug(name+"===> PROCESS_UPDATE from trucksMotor");
        publishDataAndNotifyObservers();
    }

    public StatusDataPublishedByBasicAutoChanger getStatusData(){
        return SftUtils.createStatusDataPublishedByBasicAutoChanger(this);
    }

    /**
     * The snapshot built by getStatusData here is not passed on; publishData builds its own.
     */
    public void publishDataAndNotifyObservers() {
        getStatusData();
        publishData();
    }

    
    @Override 
    public void publishData() {
        // Each call builds a fresh snapshot and publishes it under the key "autochanger".
        s.publishSubsystemDataOnStatusBus(new KeyValueData("autochanger",getStatusData()));        
    }
  
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        sb.append("\n");
        sb.append("Trucks position = ");
        sb.append("Filter on trucks:");
        if (filterOnTrucks == null) {
            sb.append(" NONE").append("\n");
        } else {
            sb.append(filterOnTrucks.getName()).append("\n");
        }
        return sb.toString();
    }

    @Override
    public abstract boolean isMoving();

    public abstract String goToStandby();

    public abstract String goToStandback();

    public abstract String moveFilterToStandby(Filter filter);

    public abstract String moveFilterToStandback(Filter filter);

    @Override
    public abstract void updateStateWithSensors();
    
    @Command(type = Command.CommandType.QUERY, level = 1, description = "checks if the preconditions are ok before a motion of the trucks can be started")
    public void checkPreConditionsForTrucksMotion() {
        FCSLOG.info("Checking pre-conditions for trucks motion");
        updateLatchesStateWithSensors();
        FCSLOG.debug(name + " LATCHES STATUS= " + latchesState.toString());
        if (latchesState == FcsEnumerations.LockStatus.ERROR) {
            throw new RejectedCommandException(name + "Trucks motion forbidden when latches status is ERROR.");
        }

        if (latchesState == FcsEnumerations.LockStatus.UNKNOWN) {
            throw new RejectedCommandException(name + "Trucks motion forbidden when latches status is UNKNOWN.");
        }
        if (!trucksEmpty && latchesState == LockStatus.UNLOCKED) {
            throw new RejectedCommandException(name + "Trucks motion forbidden when trucks are loaded and latches are UNLOCKED.");
        }
        if (isHoldingFilterAtStandby() && carousel.isHoldingFilterAtStandby()) {
            throw new RejectedCommandException(name + "Trucks motion forbidden when both carousel and autochanger are holding filter.");
        }
        FCSLOG.info("===== Preconditions for trucks motion are checked.");
    }

    /**
     * Move the sensored trucks to STANDBY and close the latches to grab the filter.
     * 
     * @return a string informative message
     */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Go to STANDBY to grab filter and stay at STANDBY")
    public String grabFilterAtStandby(Filter filter) {
        // Refuses before any motion when a filter is already recorded, so a second grab never
        // overwrites the record.
        if(filterOnTrucks!=null)
            throw new RejectedCommandException(name+": can't grab a filter when a filter is already loaded in trucks ");
        FCSLOG.info(name+": grabbing "+filter.getName()+" at standby position.");
        // The trucks must reach standby before the latches close, because closeLatchesAtStandby
        // re-reads the sensors and rejects the command if the trucks are not at standby.
        goToStandby();
        closeLatchesAtStandby();
        // The filter and the empty flag are changed together under this object's monitor, which is
        // separate from the lock used for the latch and location state.
        synchronized (this) {
            filterOnTrucks = filter;
            setTrucksEmpty(false);
        }
        publishData();
        String ack=getName()+": "+filter.getName()+" is grabbed on autochanger";
        FCSLOG.info(ack);
        return ack;
    }
    
    /**
     * Open the latches to release the filter at STANDBY and go back to STANDBACK position.
     * 
     * @return an informative String
     */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Ungrab filter at STANDBY and go back to HANDOFF")
    public String ungrabFilterAtStandby() {
        FCSLOG.info(name+": ungrabbing filter at standby position.");
        // Opening is refused unless the trucks are at standby and the carousel holds the filter,
        // and in that case the filter record is left untouched.
        openLatchesAtStandby();
        // The record is cleared before the trucks leave, so the move to standback runs with
        // trucksEmpty already true.
        synchronized (this) {
            filterOnTrucks = null;
            setTrucksEmpty(true);
            publishDataAndNotifyObservers();
        }
        FCSLOG.info(name+" trucks going empty to STANDBACK position");
        goToStandback();
        publishData();
        return getName()+": trucks are empty at STANDBACK position ";
    }

    /**
     * Returns the last stored latch state without reading the sensors. It waits while an update is
     * in progress, and after an interrupt it logs the exception and goes back to waiting.
     */
    public LockStatus getLatchesState() {
        lock.lock();
        try {
            while (updatingLatches) {
                try {
                    stateUpdated.await();
                } catch (InterruptedException ex) {
                    FCSLOG.error(ex);
                }
            }
            return latchesState;
        } finally {
            lock.unlock();
        }
    }

    

    @Override
    public boolean isHoldingFilter() {
        // Holding a filter means holding it at standby; a filter held at standback does not count
        // here.
        return isHoldingFilterAtStandby();
    }

    /**
     * Return true if autchanger trucks are at STANDBY position and are holding
     * a filter.
     *
     * @return true if autchanger trucks are at STANDBY position and are holding
     * a filter
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the trucks are at STANDBY position and hold a filter")
    public boolean isHoldingFilterAtStandby() {
        // Returns true only when the trucks are not moving, are at standby, are not empty, and the
        // latches are LOCKED. The latch check may block while a latch update is running.
        if (isMoving()) {
            return false;
        }
        if (!isAtStandby()) {
            return false;
        }
        if (isTrucksEmpty()) {
            return false;
        }
        if (getLatchesState().equals(LockStatus.LOCKED)) {
            return true;
        }
        return false;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the trucks are at STANDBACK position and hold a filter")
    public boolean isHoldingFilterAtStandback() {
        // Uses the same sequence of checks as the standby variant, but requires the STANDBACK
        // location.
        if (isMoving()) {
            return false;
        }
        if (!isAtStandback()) {
            return false;
        }
        if (isTrucksEmpty()) {
            return false;
        }
        if (getLatchesState().equals(LockStatus.LOCKED)) {
            return true;
        }
        return false;
    }

   
    /* Methods implementing MobileItem */

    @Override
    public boolean isActionCompleted(FcsEnumerations.MobileItemAction action) {
        // Completion is judged from the stored latch state: OPENLATCHES is done at UNLOCKED and
        // CLOSELATCHES at LOCKED. Any other action throws.
        if (action.equals(FcsEnumerations.MobileItemAction.OPENLATCHES)) {
            return getLatchesState().equals(LockStatus.UNLOCKED);
        } else if (action.equals(FcsEnumerations.MobileItemAction.CLOSELATCHES)) {
            return getLatchesState().equals(LockStatus.LOCKED);
        } else {
            throw new IllegalArgumentException("Action on latches must be OPENLATCHES or CLOSELATCHES");
        }
    }

    @Override
    public void startAction(FcsEnumerations.MobileItemAction action) {
        // Drives both actuators, Xminus first; any action other than opening or closing the
        // latches throws.
        if (action.equals(FcsEnumerations.MobileItemAction.OPENLATCHES)) {
            latchXminus.latchActuator.open();
            latchXplus.latchActuator.open();
        } else if (action.equals(FcsEnumerations.MobileItemAction.CLOSELATCHES)) {
            latchXminus.latchActuator.close();
            latchXplus.latchActuator.close();
        } else {
            throw new IllegalArgumentException(name + "Action on latches must be OPENLATCHES or CLOSELATCHES");
        }
    }

    @Override
    public void abortAction(FcsEnumerations.MobileItemAction action, long delay) {
       // Nothing is stopped here: the actuators are neither halted nor powered off, and the delay
       // is ignored.
       FCSLOG.info(name+" stopAction : nothing to be done.");
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        // A disagreement is only logged, because the two latches can briefly differ while they
        // move. If the lock statuses differ, latchesState keeps its old value. If only the
        // presence differs, latchesState is updated but presenceStatus and trucksEmpty are not.
        // Other exceptions propagate.
        try{
            updateLatchesStateWithSensors();
        } catch (ClampsOrLatchesDisagreeException ex){
            FCSLOG.warning(ex);
            FCSLOG.warning(name+": a little delay between the update of the 2 latches : have to wait ...");
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Open the 2 latches when the autochanger trucks are at standby position",alias="openLatches")
    public String openLatchesAtStandby() throws FcsHardwareException {
        // Refreshes the full state through the subclass before the location check, so the check
        // does not use a stale truck location.
        updateStateWithSensors();
        if (!isAtStandby()) {
            throw new RejectedCommandException(name + "CANNOT OPEN LATCHES at STANDBY : AUTOCHANGER is NOT AT STANDBY");
        }
        
        // The latches open only when the carousel reports that it holds the filter at standby, so
        // the filter is released into the carousel's grip.
        if(!carousel.isHoldingFilterAtStandby()) {
            throw new RejectedCommandException(name + "CANNOT OPEN LATCHES at STANDBY : CAROUSEL is NOT HOLDING THE FILTER");
        }
        
        // After the action, both actuators are powered off, and the latches are read again so the
        // published state reflects the final sensor values.
        executeAction(FcsEnumerations.MobileItemAction.OPENLATCHES,timeoutForOpeningLatches);
        latchXminus.latchActuator.powerOff();
        latchXplus.latchActuator.powerOff();
        publishDataAndNotifyObservers();
        updateLatchesStateWithSensors();
        publishData();
        return "Autochanger latches are unlocked";
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Close the 2 latches when the autochanger trucks are at standby position",alias="closeLatches")
    public String closeLatchesAtStandby() {
        updateStateWithSensors();
        if (!isAtStandby()) {
            throw new RejectedCommandException(name + "CANNOT CLOSE LATCHES at STANDBY : AUTOCHANGER is NOT AT STANDBY");
        }
        // Unlike opening, closing does not check the carousel; it only requires the trucks to be
        // at standby.
        executeAction(FcsEnumerations.MobileItemAction.CLOSELATCHES,timeoutForClosingLatches);
        latchXminus.latchActuator.powerOff();
        latchXplus.latchActuator.powerOff();
        publishDataAndNotifyObservers();
        updateLatchesStateWithSensors();
        publishData();
        return "Autochanger latches are locked";
    }


    /**
     * Uses the sensors to read the statuses of the 2 latches. Throws an
     * exception if the latches statuses disagree.
     */
    public void updateLatchesStateWithSensors() {
        // The flag is raised only after the lock is taken, so a reader never sees it set by a
        // thread that does not hold the lock. A single DIO sample is given to both latches, so
        // they are judged from the same reading.
        lock.lock();
        updatingLatches = true;
        try {
            filterSensorsDIO.updateValue();
            int filterSensorValue = filterSensorsDIO.getValue();
            latchXminus.updateState(filterSensorValue);
            latchXplus.updateState(filterSensorValue);
            // This throws before latchesState is written, so a lock-status disagreement leaves the
            // previous state in place.
            if (!latchXminus.getLockStatus().equals(latchXplus.getLockStatus())) {
                throw new ClampsOrLatchesDisagreeException(name+"Error in latches lock status : the latches don't agree");
            }
            latchesState = latchXminus.getLockStatus();
            if (!latchXminus.getPresenceStatus().equals(latchXplus.getPresenceStatus())) {
                throw new ClampsOrLatchesDisagreeException(name+"Error in latches filter presence status : the latches don't agree.");
            }
            presenceStatus = latchXminus.getPresenceStatus();
            // For example, LOCKED with ENGAGED gives trucksEmpty false, while LOCKED with any
            // other presence, or UNLOCKED, gives true.
            if (latchesState.equals(LockStatus.LOCKED) && presenceStatus.equals(FcsEnumerations.FilterPresenceStatus.ENGAGED)) {
                trucksEmpty = false;
            } else {
                trucksEmpty = true;
            }
            FCSLOG.debug(name + ": latches are updated");
        }
        finally {
            // The finally block runs even when a disagreement is thrown, so waiting readers are
            // released. The status is published only after the lock is released.
            updatingLatches = false;
            stateUpdated.signal();
            lock.unlock();
            publishDataAndNotifyObservers();
        }
    }

    /**
     * Behaves like getLatchesState, but for the truck location: it waits while a location update
     * runs and returns the stored value.
     */
    public FcsEnumerations.AutoChangerTrucksLocation getTrucksLocation() {
        lock.lock();
        try {
            while (updatingTrucksLocation) {
                try {
                    trucksLocationUpdated.await();
                } catch (InterruptedException ex) {
                    FCSLOG.error(ex);
                }
            }
            return trucksLocation;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Return true if autochanger trucks are at STANDBY position.
     * 
     * @return true if trucks are at STANDBY
     */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the trucks are at STANDBY position")
    public boolean  isAtStandby() {
        // Like the other location queries, this compares the stored location and does not read the
        // rails sensors.
        return getTrucksLocation() == FcsEnumerations.AutoChangerTrucksLocation.STANDBY;
    }

    /**
     * Return true if autochanger trucks are at STANDBACK position.
     * 
     * @return true if trucks are at STANDBACK
     */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the trucks are at STANDBACK position")
    public boolean isAtStandback() {
        return getTrucksLocation() == FcsEnumerations.AutoChangerTrucksLocation.STANDBACK;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the trucks are at HANDOFF position")
    public boolean isAtHandoff() {
        return getTrucksLocation() == FcsEnumerations.AutoChangerTrucksLocation.HANDOFF;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the trucks are at ONLINE position")
    public boolean isOnline() {
        return getTrucksLocation() == FcsEnumerations.AutoChangerTrucksLocation.ONLINE;
    }

    public void updateTrucksLocationWithSensors() {
        lock.lock();
        updatingTrucksLocation = false;

        try {
            // One rails-sensor sample is shared by both trucks. If their locations differ,
            // FcsHardwareException is thrown before trucksLocation is written, so the previous
            // location stays.
            railsSensorsDIO.updateValue();
            int dioValue = railsSensorsDIO.getValue();
            FCSLOG.debug(railsSensorsDIO.getName() + " VALUE=" + dioValue);
            truckXminus.updateLocation(dioValue);
            truckXplus.updateLocation(dioValue);
            if (truckXminus.getTruckLocation() != truckXplus.getTruckLocation()) {
                String msg = getName() + "Trucks are not at the same location";
                FCSLOG.error(msg);
                throw new FcsHardwareException(msg);
            }
            trucksLocation = truckXminus.getTruckLocation();

        } finally {
            // This runs even when the trucks disagree, so waiters in getTrucksLocation are
            // signalled and the status is still published after unlocking.
            updatingTrucksLocation = false;
            trucksLocationUpdated.signal();
            lock.unlock();
            publishDataAndNotifyObservers();
        }
    }
    
}
