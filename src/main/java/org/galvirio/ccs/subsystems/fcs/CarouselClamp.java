/*
 * Turns the two analog readings of a clamp into a lock status and a filter presence status, and
 * from both into a clamp state. New readings arrive through updateSensors, and updateState then
 * compares them with the configured thresholds, so the state changes only after both calls. unlock
 * and release write a current to the clamp controller and recompute the state from the readings
 * already held. Side and socket id come from the name when they are not set.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterClampState;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterPresenceStatus;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;
import org.galvirio.ccs.subsystems.fcs.common.EPOSController;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * A clamp of a carousel socket, on side X- or X+: its lock sensor and filter presence sensor
 * give its state, compared to its thresholds; the clamp controller of its side unlocks it with a
 * negative current. Its side and socket come from its name ({@code clampXminus3}) unless given.
 */
public class CarouselClamp {

    @LookupName
    protected String name;

    protected EPOSController controller;
    protected CarouselClampSensor lockSensor;
    protected CarouselClampSensor filterPresenceSensor;
    /** "Xminus" or "Xplus". */
    protected String side;
    protected int socketId;

    /**
     * From this value up to lockSensorValueB the clamp is INTRAVEL: with 1000 and 2000, a reading
     * of 1500 is INTRAVEL and 999 is UNLOCKED.
     */
    @ConfigurationParameter(description = "Below this value the clamp is UNLOCKED", units = "unitless", category = "carousel")
    private volatile int lockSensorValueA = 1000;

    /**
     * LOCKED runs from this value up to lockSensorMaxValue included, 2000 to 3000 by default.
     */
    @ConfigurationParameter(description = "From this value the clamp is LOCKED", units = "unitless", category = "carousel")
    private volatile int lockSensorValueB = 2000;

    /**
     * Tested before the other bounds, so a reading of 3001 is ERROR, not LOCKED.
     */
    @ConfigurationParameter(description = "Above this value the lock sensor is in error", units = "unitless", category = "carousel")
    private volatile int lockSensorMaxValue = 3000;

    /**
     * Below it, the status is UNKNOWN; from it up to filterPresenceOffset2 the filter is LOCKABLE,
     * 500 to 1499 by default.
     */
    @ConfigurationParameter(description = "Below this value the filter presence sensor is in error; from it the filter is LOCKABLE", units = "unitless", category = "carousel")
    private volatile int filterPresenceOffset1 = 500;

    /**
     * From it up to getFilterPresenceValueC included, the filter is NOT_LOCKABLE.
     */
    @ConfigurationParameter(description = "From this value the filter is NOT_LOCKABLE", units = "unitless", category = "carousel")
    private volatile int filterPresenceOffset2 = 1500;

    /**
     * With filterPresenceValueC at 0, it is the last NOT_LOCKABLE value: 2500 is NOT_LOCKABLE and
     * 2501 is NOFILTER.
     */
    @ConfigurationParameter(description = "Above this value there is no filter", units = "unitless", category = "carousel")
    private volatile int filterPresenceValueB = 2500;

    /**
     * The older clamps' third bound: when given, above it there is no filter, and
     * filterPresenceValueB is their bound of a lockable filter.
     */
    @ConfigurationParameter(description = "When not 0, above this value there is no filter", units = "unitless", category = "carousel")
    private volatile int filterPresenceValueC = 0;

    /**
     * Written as it is by unlock: a negative current, -4660 mA by default.
     */
    @ConfigurationParameter(description = "Current to unlock the clamp", units = "mA", category = "carousel")
    private volatile short currentToUnlock = -4660;

    /** True while {@link #updateState()} runs. */
    protected volatile boolean updatingState;

    /**
     * The three statuses start unknown or undefined and change only in updateState.
     */
    private volatile LockStatus lockStatus = LockStatus.UNKNOWN;
    private volatile FilterPresenceStatus filterPresenceStatus = FilterPresenceStatus.UNKNOWN;
    private volatile FilterClampState clampState = FilterClampState.UNDEFINED;

    public String getName() {
        return name;
    }

    public EPOSController getController() {
        return controller;
    }

    public void setController(EPOSController controller) {
        this.controller = controller;
    }

    public CarouselClampSensor getLockSensor() {
        return lockSensor;
    }

    public CarouselClampSensor getFilterPresenceSensor() {
        return filterPresenceSensor;
    }

    public String getSide() {
        // A side that was set takes precedence. Otherwise any name containing "Xminus" gives
        // Xminus and every other name gives Xplus, so clampXplus3 gives Xplus.
        return side != null ? side : name.contains("Xminus") ? "Xminus" : "Xplus";
    }

    public boolean isXminus() {
        return "Xminus".equals(getSide());
    }

    public int getSocketId() {
        // A socket id of 0 counts as not set, and the last character's numeric value is used, so
        // clampXminus3 gives 3.
        return socketId != 0 ? socketId : Character.getNumericValue(name.charAt(name.length() - 1));
    }

    public int getLockSensorValueA() {
        return lockSensorValueA;
    }

    public void setLockSensorValueA(int value) {
        lockSensorValueA = value;
    }

    public int getLockSensorValueB() {
        return lockSensorValueB;
    }

    public void setLockSensorValueB(int value) {
        lockSensorValueB = value;
    }

    public int getLockSensorValueC() {
        // The third lock bound is lockSensorMaxValue; this getter and getLockSensorMaxValue return
        // the same field.
        return lockSensorMaxValue;
    }

    public int getLockSensorMaxValue() {
        return lockSensorMaxValue;
    }

    public void setLockSensorMaxValue(int value) {
        lockSensorMaxValue = value;
    }

    public int getFilterPresenceOffset1() {
        return filterPresenceOffset1;
    }

    public void setFilterPresenceOffset1(int value) {
        filterPresenceOffset1 = value;
    }

    public int getFilterPresenceOffset2() {
        return filterPresenceOffset2;
    }

    public void setFilterPresenceOffset2(int value) {
        filterPresenceOffset2 = value;
    }

    /** The smallest value of a filter presence sensor that is not in error. */
    public int getFilterPresenceMinValue() {
        // Same value as filterPresenceOffset1, which getFilterPresenceValueA also returns.
        return filterPresenceOffset1;
    }

    public int getFilterPresenceValueA() {
        return filterPresenceOffset1;
    }

    public int getFilterPresenceValueB() {
        return filterPresenceValueB;
    }

    public void setFilterPresenceValueB(int value) {
        filterPresenceValueB = value;
    }

    public int getFilterPresenceValueC() {
        // A filterPresenceValueC of 0 falls back to filterPresenceValueB: with 0 and 2500 it
        // returns 2500, and with 3000 set it returns 3000.
        return filterPresenceValueC != 0 ? filterPresenceValueC : filterPresenceValueB;
    }

    public short getCurrentToUnlock() {
        return currentToUnlock;
    }

    /** Takes the new values of the clamp's sensors. */
    public void updateSensors(int lockValue, int filterPresenceValue) {
        // Only stores the readings; the statuses change when updateState runs.
        lockSensor.updateValue(lockValue);
        filterPresenceSensor.updateValue(filterPresenceValue);
    }

    public void updateLockStatus() {
        int v = lockSensor.getValue();
        // Bounds are tested from the top down, so each range excludes those above it. With
        // defaults, 3500 is ERROR, 2000 LOCKED, 1999 INTRAVEL and 999 UNLOCKED.
        if (v > lockSensorMaxValue) {
            lockStatus = LockStatus.ERROR;
        } else if (v >= lockSensorValueB) {
            lockStatus = LockStatus.LOCKED;
        } else if (v < lockSensorValueA) {
            lockStatus = LockStatus.UNLOCKED;
        } else {
            lockStatus = LockStatus.INTRAVEL;
        }
    }

    public void updateFilterPresenceStatus() {
        int v = filterPresenceSensor.getValue();
        // Bounds are tested from the bottom up. With defaults and filterPresenceValueC at 0, 400
        // is UNKNOWN, 1000 LOCKABLE, 2000 NOT_LOCKABLE and 2600 NOFILTER.
        if (v < filterPresenceOffset1) {
            filterPresenceStatus = FilterPresenceStatus.UNKNOWN;
        } else if (v < filterPresenceOffset2) {
            filterPresenceStatus = FilterPresenceStatus.LOCKABLE;
        } else if (v <= getFilterPresenceValueC()) {
            filterPresenceStatus = FilterPresenceStatus.NOT_LOCKABLE;
        } else {
            filterPresenceStatus = FilterPresenceStatus.NOFILTER;
        }
    }

    /** Updates the lock and filter presence status, then the clamp's state. */
    public void updateState() {
        updatingState = true;
        // The flag is cleared in finally, so it drops even if the update throws.
        try {
            updateClampState();
        } finally {
            updatingState = false;
        }
    }

    private void updateClampState() {
        updateLockStatus();
        updateFilterPresenceStatus();
        // Only LOCKABLE counts as a filter, so NOT_LOCKABLE or UNKNOWN presence always leads to
        // UNDEFINED.
        boolean filter = filterPresenceStatus == FilterPresenceStatus.LOCKABLE;
        boolean noFilter = filterPresenceStatus == FilterPresenceStatus.NOFILTER;
        // Four pairs have a name: filter with LOCKED is clamped, filter with UNLOCKED is unclamped
        // on filter, no filter with UNLOCKED is unclamped empty, and no filter with LOCKED is
        // ready to clamp. An INTRAVEL, ERROR or UNKNOWN lock always gives UNDEFINED.
        if (filter && lockStatus == LockStatus.LOCKED) {
            clampState = FilterClampState.CLAMPEDONFILTER;
        } else if (filter && lockStatus == LockStatus.UNLOCKED) {
            clampState = FilterClampState.UNCLAMPEDONFILTER;
        } else if (noFilter && lockStatus == LockStatus.UNLOCKED) {
            clampState = FilterClampState.UNCLAMPEDEMPTY;
        } else if (noFilter && lockStatus == LockStatus.LOCKED) {
            clampState = FilterClampState.READYTOCLAMP;
        } else {
            clampState = FilterClampState.UNDEFINED;
        }
    }

    public LockStatus getLockStatus() {
        return lockStatus;
    }

    public FilterPresenceStatus getFilterPresenceStatus() {
        return filterPresenceStatus;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "The state of the clamp as last updated.")
    public FilterClampState getClampState() {
        return clampState;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the clamp is LOCKED.")
    public boolean isLocked() {
        return lockStatus == LockStatus.LOCKED;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if a filter is engaged in the clamp.")
    public boolean isFilterEngaged() {
        // Only LOCKABLE counts as engaged; NOT_LOCKABLE does not.
        return filterPresenceStatus == FilterPresenceStatus.LOCKABLE;
    }

    public boolean myDevicesReady() {
        // False when no controller has been set.
        return controller != null && controller.isInitialized();
    }

    /** Unlocks the clamp: its controller sends the current to unlock. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Unlock the clamp.")
    public void unlock() {
        // The state is recomputed from the readings held, so it shows the unlock only after new
        // readings come through updateSensors.
        controller.writeCurrent(currentToUnlock);
        updateState();
    }

    /** Releases the clamp, with no filter in it: its controller sends no more current. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Release the clamp.")
    public void release() {
        // Refused only when the last statuses say LOCKABLE and LOCKED; an INTRAVEL clamp with a
        // filter can still be released.
        if (isFilterEngaged() && isLocked()) {
            throw new RejectedCommandException(name + " is clamped on a filter: it can't be released.");
        }
        // A current of zero replaces the unlock current.
        controller.writeCurrent(0);
        updateState();
    }

    @Override
    public String toString() {
        // Gives the name, the clamp state, then the lock and filter presence statuses.
        return name + " " + clampState + " lock=" + lockStatus + " filter=" + filterPresenceStatus;
    }
}
