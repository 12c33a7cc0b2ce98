package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.subsystems.fcs.DigitalSensor;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

/**
 * Device that monitors the position of an autochanger truck. It has two sensors
 * that detect when the truck is at a particular location. There are four
 * possibles "states":
 *
 * <ui>
 * <li> railSensorStandback is "ON" and railSensorStandby is "OFF" : the trucks
 * are at position STANDBACK (no matter if filter is held or not) <li>
 * railSensorStandback is "OFF" and railSensorStandby is "ON" : the trucks are
 * at position STANDBY. <li> railSensorStandback is "ON" and railSensorStandby
 * is "ON" : impossible : Error <li> railSensorStandback is "OFF" and
 * railSensorStandby is "OFF" : Trucks are moving and are in middle way : UNKNOWN
 *
 */
public class TruckModule {
    
    /**
     * The location is derived from two rail sensors. Reads are serialized against updates by one
     * lock.
     */
    @LookupName
    protected String name;
    
    /**
     * railSensorStandback is "ON" and railSensorStandby is "OFF" : the trucks
     * are at position STANDBACK (no matter if filter is held or not)</br>
     * railSensorStandback is "OFF" and railSensorStandby is "ON" : the trucks
     * are at position STANDBY.</br>
     * railSensorStandback is "OFF" and railSensorStandby is "OFF" : Trucks are
     * in middle way (UNKNOWN)</br>
     * railSensorStandback is "ON" and railSensorStandby is "ON" : impossible :
     * Error</br>
     *
     */
    private FcsEnumerations.AutoChangerTrucksLocation truckLocation
            = FcsEnumerations.AutoChangerTrucksLocation.UNKNOWN;

    /**
     * Sensor that detects if the trucks are at their position STANDBACK.</br>
     */
    protected DigitalSensor railSensorStandback;

    /**
     * Sensor that detects if the trucks are at their position STANDBY.
     */
    protected DigitalSensor railSensorStandby;

    /**
     * True if trucks are updating their location (ie reading rail sensors). The
     * other methods of this class will then "subscribe" to the end of the
     * update
     */
    private volatile boolean updatingTruckLocation = false;

    /**
     * Both getTruckLocation and updateLocation hold this lock for their whole body. A reader
     * therefore blocks until any update in progress has finished.
     */
    private final Lock lock = new ReentrantLock();

    private final Condition truckLocationUpdated = lock.newCondition();

    public TruckModule(DigitalSensor railSensorStandback, DigitalSensor railSensorStandby) {
        this.railSensorStandback = railSensorStandback;
        this.railSensorStandby = railSensorStandby;
    }

    public DigitalSensor getRailSensorStandback() {
        return railSensorStandback;
    }

    public void setRailSensorStandback(DigitalSensor railSensorStandback) {
        this.railSensorStandback = railSensorStandback;
    }

    public DigitalSensor getRailSensorStandby() {
        return railSensorStandby;
    }

    public void setRailSensorStandby(DigitalSensor railSensorStandby) {
        this.railSensorStandby = railSensorStandby;
    }

    /**
     * Returns the truck location. If the the truck is updating its location
     * then wait for the location to be updated.
     *
     * @return the truck location
     */
    public FcsEnumerations.AutoChangerTrucksLocation getTruckLocation() {
        lock.lock();
        try {
            // An interrupt is logged and the wait resumes, so this method never gives up while an
            // update is flagged.
            while (updatingTruckLocation) {
                try {
                    truckLocationUpdated.await();
                } catch (InterruptedException ex) {
                    FCSCst.FCSLOG.error(ex);
                }
            }
            return truckLocation;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Update the truck location. It also set the flag "updatingTruckLocation"
     * and signal the condition "truckLocationUpdated" coupled with the lock
     * "lock", to alert the "getTruckLocation()" method has to wait for the end
     * of the update.
     *
     * @param valueOfInputs the value returned by the digital
     * inputs module.
     */
    public void updateLocation(int valueOfInputs) {
        lock.lock();
        try {
            updatingTruckLocation = true;
            FCSCst.FCSLOG.debug(name + " is updating its location in parsing the"
                    + " values sent by rail sensors:" + valueOfInputs);
            // Both sensors are updated from the same input word before either is tested, so the
            // pair is consistent.
            this.railSensorStandback.updateValue(valueOfInputs);
            this.railSensorStandby.updateValue(valueOfInputs);
            if (railSensorStandby.isOn() && !railSensorStandback.isOn()) {
                this.truckLocation = FcsEnumerations.AutoChangerTrucksLocation.STANDBY;
            } else if (!railSensorStandby.isOn() && railSensorStandback.isOn()) {
                this.truckLocation = FcsEnumerations.AutoChangerTrucksLocation.STANDBACK;
            } else if (railSensorStandby.isOn() && railSensorStandback.isOn()) {
                this.truckLocation = FcsEnumerations.AutoChangerTrucksLocation.ERROR;
                throw new FcsHardwareException(name + " ERROR IN READING RAIL SENSORS : a truck can't be at standby AND at standback ");
            } else {
                // Both OFF means the trucks are between positions.
                this.truckLocation = FcsEnumerations.AutoChangerTrucksLocation.UNKNOWN;
            }
            FCSCst.FCSLOG.debug("truckLocation=" + truckLocation.toString());
        } finally {
            // Runs on every path, including the hardware exception. The flag is cleared and a
            // waiter woken, so no reader stays blocked after a failed update.
            updatingTruckLocation = false;
            truckLocationUpdated.signal();
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        sb.append("/rail sensor at STANDBACK=");
        // Either sensor may be null through its setter, so this prints NULL for it.
        if (railSensorStandback == null) {
            sb.append("NULL");
        } else {
            sb.append(railSensorStandback.getName());
        }
        sb.append("/rail sensor at STANDBY=");
        if (railSensorStandby == null) {
            sb.append("NULL");
        } else {
            sb.append(railSensorStandby.getName());
        }
        return sb.toString();
    }
}
