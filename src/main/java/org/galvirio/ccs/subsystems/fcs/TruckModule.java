package org.galvirio.ccs.subsystems.fcs;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.AutoChangerTrucksLocation;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 *
 * A truck holds a filter. It can be at standby position or at standback
 * position. When it is at one position, this is signaled by some truck sensors
 * set to high value.
 *
  */
public class TruckModule extends Module {

    /**
     * Shared FCS logger, used for location debug traces and interrupted waits.
     */
    protected static final Logger fcslog = FcsUtils.log;

    /**
     * ERROR = a truck can't be at standby and at standback position at once.
     * STANDBY means that a truck holding a filter is located at the
     * loading/unloading position. STANDBACK means that the truck is located
     * far from loading/unloading position and a filter can be move around it
     * without risk of being bumped.
     */
    private AutoChangerTrucksLocation truckLocation;

    // RAIL SENSORS
    protected NumericSensor railSensorStandback;//sensor high if truck at STANDBACK
    protected NumericSensor railSensorStandby;//sensor high if truck at STANDBY

    ////////////////////////////////////////////////////////
    //   DATA MEMBERS FOR TRUCK LOCATION UPDATE
    //  variables to manage concurrency in truck location update
    private volatile boolean updatingTruckLocation = false;
    /**
     * This lock guards truckLocation and the updatingTruckLocation flag. getTruckLocation waits on
     * truckLocationUpdated while an update is flagged.
     */
    final Lock lock = new ReentrantLock();
    final Condition truckLocationUpdated = lock.newCondition();

    /**
     *
     * @param aName name of the module
     * @param aTickMillis tick
     * @param railSensorStandback
     * @param railSensorStandby
     */
    public TruckModule(String aName, int aTickMillis, NumericSensor railSensorStandback, NumericSensor railSensorStandby) {
        super(aName, aTickMillis);
        this.railSensorStandback = railSensorStandback;
        this.railSensorStandby = railSensorStandby;
    }

    /////////////////////////////////////////////////////
    // GETTERS AND SETTERS
    public NumericSensor getRailSensorStandback() {
        return railSensorStandback;
    }

    /**
     * Replacing a sensor does not take the lock, and it does not reset truckLocation.
     */
    public void setRailSensorStandback(NumericSensor railSensorStandback) {
        this.railSensorStandback = railSensorStandback;
    }

    public NumericSensor getRailSensorStandby() {
        return railSensorStandby;
    }

    public void setRailSensorStandby(NumericSensor railSensorStandby) {
        this.railSensorStandby = railSensorStandby;
    }

    @Override
    public void initModule() {
        truckLocation = AutoChangerTrucksLocation.UNKNOWN;
    }

    public AutoChangerTrucksLocation getTruckLocation() {
        lock.lock();
        try {
            // An interrupt is logged and the wait resumes, so the thread's interrupt status is not
            // kept.
            while (updatingTruckLocation) {
                try {
                    truckLocationUpdated.await();
                } catch (InterruptedException ex) {
                    fcslog.error(ex);
                }
            }
            return truckLocation;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Update state of autochanger trucks. Read values of 2 sensors: 1 when
     * truck is at standby, 1 when truck is at standback.
     * Combinations: none high = UNKNOWN, standby only = STANDBY : truck at
     * loading position, standback only = STANDBACK : truck at standback
     * position, both high = ERROR : truck can't be at 2 positions at same
     * time
     * @param hexaValueOfInputs
     * @throws ErrorInCommandExecutionException if both rail sensors are high
     */
    public void updateLocation(String hexaValueOfInputs) throws ErrorInCommandExecutionException {
        lock.lock();
        try{
            updatingTruckLocation = true;
            fcslog.debug(getName() + " is updating its location in parsing the values sent by rail sensors:" + hexaValueOfInputs);
            // Both rail sensors parse the same hex sample, so the standby and standback bits come
            // from one read.
            railSensorStandback.updateValue(hexaValueOfInputs);
            railSensorStandby.updateValue(hexaValueOfInputs);
            int standbackValue = railSensorStandback.getDigitalValue();
            int standbyValue = railSensorStandby.getDigitalValue();
            // Decision table on the two digital values: 1/0 gives STANDBY, 0/1 gives STANDBACK,
            // 0/0 gives UNKNOWN, and 1/1 gives ERROR. Any other value leaves the previous location
            // unchanged.
            if (standbyValue == 1 && standbackValue == 0) {
                truckLocation = AutoChangerTrucksLocation.STANDBY;
            } else if (standbyValue == 0 && standbackValue == 1) {
                truckLocation = AutoChangerTrucksLocation.STANDBACK;
            } else if (standbyValue == 0 && standbackValue == 0) {
                truckLocation = AutoChangerTrucksLocation.UNKNOWN;
            } else if (standbyValue == 1 && standbackValue == 1) {
                // ERROR is stored before throwing, so later getTruckLocation calls report ERROR.
                // The finally block still clears the flag and signals waiters.
                truckLocation = AutoChangerTrucksLocation.ERROR;
                throw new ErrorInCommandExecutionException(getName() + " ERROR IN READING RAIL SENSORS : a truck can't be at standby AND at standback ");
            }
            // Skipped when the ERROR case throws.
            fcslog.debug("truckLocation=" + truckLocation.toString());
        }finally{
            updatingTruckLocation = false;
            truckLocationUpdated.signal();
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        sb.append("/rail sensor at STANDBACK=");
        // The sensors may be null because the setters accept any value, so they are printed as
        // NULL instead of throwing.
        if(railSensorStandback==null){
            sb.append("NULL");
        }else{
            sb.append(railSensorStandback.getName());
        }
        sb.append("/rail sensor at STANDBY=");
        if(railSensorStandby==null){
            sb.append("NULL");
        }else{
            sb.append(railSensorStandby.getName());
        }
        return sb.toString();
    }
}
