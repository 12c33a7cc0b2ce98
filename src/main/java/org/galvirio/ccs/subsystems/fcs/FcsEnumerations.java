package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.bus.data.Alert;

/**
 * The enumerations of the filter changer: lock and presence states read from sensors, the actions
 * of its mobile items, its alerts and the states it publishes.
 */
public class FcsEnumerations {

    private FcsEnumerations() {
    }

    /** Lock status of a clamp or a latch, as its sensors give it. */
    public enum LockStatus {
        UNKNOWN, LOCKED, UNLOCKED, CLOSED, OPENED, INTRAVEL, ERROR
    }

    /** The actions of the mobile items, each timed and counted. */
    public enum MobileItemAction {
        OPEN, CLOSE, OPENLATCHES, CLOSELATCHES, ALIGN_FOLLOWER, MOVE_FOLLOWER_TRUCK_ALONE, MOVE_TO_ABSOLUTE_POSITION,
        CLOSE_ONLINECLAMP_MODE_CURRENT, OPEN_ONLINECLAMP_MODE_CURRENT, REOPEN_ONLINECLAMP_MODE_CURRENT,
        LOCK_ONLINECLAMP, UNLOCK_ONLINECLAMP;

        /** The path of the counter of this action for the component at the given path. */
        public String getActionCounterPath(String path) {
            return path + "/" + name() + "_counter";
        }
    }

    /** Alerts of the current generation's components; the alert id is the name, then the device. */
    public enum FcsAlert {
        HARDWARE_ERROR("Hardware error"),
        SDO_ERROR("Error in a CANopen SDO request"),
        AC_SENSOR_ERROR("Autochanger sensors error"),
        AC_TRUCKS_ERROR("Autochanger trucks error");

        private final String description;

        FcsAlert(String description) {
            this.description = description;
        }

        public Alert getAlert() {
            return new Alert(name(), description);
        }

        public Alert getAlert(String deviceName) {
            return new Alert(name() + "/" + deviceName, description + " in " + deviceName);
        }
    }

    /** The states of the filter changer that the agent publishes. */
    public enum FilterState {
        ONLINE_U, ONLINE_G, ONLINE_R, ONLINE_I, ONLINE_Z, ONLINE_Y, ONLINE_NONE,
        MOVING_TRUCKS_TO_HANDOFF, MOVING_TRUCKS_TO_ONLINE, MOVING_TRUCKS_TO_STANDBY, TRUCKS_STOPPED,
        CARROUSEL_STOPPED, TRUCK_STOPPED, ROTATING
    }

    /** Whether the filter changer is ready for a filter exchange. */
    public enum FilterReadinessState {
        READY, NOT_READY
    }

    /** State of a carousel clamp. */
    public enum FilterClampState {
        CLAMPEDONFILTER, UNCLAMPEDONFILTER, UNCLAMPEDEMPTY, READYTOCLAMP, UNDEFINED
    }

    /** Presence of a filter in a carousel clamp. */
    public enum FilterPresenceStatus {
        UNKNOWN, ENGAGED, NOFILTER, LOCKABLE, NOT_LOCKABLE
    }

    /** Presence of a filter in an autochanger latch. */
    public enum FilterPresenceInLatchStatus {
        UNKNOWN, ENGAGED, NOFILTER
    }

    /** Location of the autochanger trucks. */
    public enum AutoChangerTrucksLocation {
        UNKNOWN, STANDBY, STANDBACK, HANDOFF, ONLINE, ERROR
    }

    /** Way of a rotation or a motion. */
    public enum RunningWay {
        POSITIVE, NEGATIVE
    }

    /** What the slave module of a socket reports through the carousel's IO module. */
    public enum SlaveModuleStatus {
        UNKNOWN, IS_SOCKET_AT_STANDBY, IS_SOCKET_NOT_AT_STANDBY
    }

    /** The families of filters: the band each filter lets through. */
    public enum FilterFamily {
        U("u"), G("g"), R("r"), I("i"), Z("z"), Y("y");

        private final String familyName;

        FilterFamily(String familyName) {
            this.familyName = familyName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }
}
