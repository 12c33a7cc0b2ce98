/*
 * Moves the two autochanger trucks as one carriage. build picks one rail controller as driver, run
 * in PROFILE_POSITION mode, and the other as follower, expected in MASTER_ENCODER mode. Each
 * motion ends in goToPosition, which sets absoluteTargetPosition and runs
 * MOVE_TO_ABSOLUTE_POSITION through the inherited executeAction. startAction and isActionCompleted
 * read the shared fields absoluteTargetPosition, positionRange and the positions cached by
 * updatePosition. Motions run inside ReleasedACBrakes guards and follower realignment inside
 * ActivatedACBrakes, while ONLINE docking corrects its target from the proximity sensor voltage;
 * build must run before any call that uses the driver or follower controller.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.EnumMap;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.common.ADCInterface;
import org.galvirio.ccs.subsystems.fcs.common.EPOSControllerForLinearRail;
import org.galvirio.ccs.subsystems.fcs.common.MobileItem;
import org.galvirio.ccs.subsystems.fcs.common.PersistentCounter;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;
import org.galvirio.ccs.subsystems.fcs.utils.ActionGuard;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils.AutoTimed;

/**
 * Describes the device which can move the 2 autochanger trucks (its position
 * and motion), in relation with Autochanger subsystem.
 *
 * The first truck connected to acTruckXminusController is called Xminus. The
 * second truck connected to acTruckXplusController is called Xplus.
 *
 * The method <code>build</code> has to be called after setting
 * acTruckXminusController and acTruckXplusController.
 */
public class AutochangerTwoTrucks extends MobileItem {

    private static final Logger FCSLOG = Logger.getLogger(AutochangerTwoTrucks.class.getName());

    // == general attributes =========================================================================================
    @LookupField(strategy = LookupField.Strategy.ANCESTORS)
    private Subsystem subs;

    // == parameters for configuration purpose =======================================================================
    /**
     * Bean of the autochanger truck which is Xminus.
     */
    private final AutochangerTruck truckXminus;

    /**
     * Bean of the autochanger truck which is Xplus
     */
    private final AutochangerTruck truckXplus;

    /**
     * this parameter can take 2 values : "Xminus" or "Xplus". It indicates
     * which of the two trucks is master.
     *
     */
    @ConfigurationParameter(description = "Which of the two trucks is master. "
            + "Should be 'Xminus' if acTruckXminus is master, or 'Xplus' if acTruckXplus is master. "
            + "Used in the build method",
            units = "unitless", category = "autochanger")
    private volatile String driverSide = "Xminus";

    /**
     * Value in micron
     */
    @ConfigurationParameter(
            range = "0..1000",
            description = "Minimal position for autochanger trucks",
            units = "micron",
            category = "autochanger")
    private volatile int minActualPositionValue = 0;

    /**
     * Value in micron
     */
    @ConfigurationParameter(
            range = "0..1200000",
            description = "Maximal position for autochanger trucks",
            units = "micron",
            category = "autochanger")
    private volatile int maxActualPositionValue = 1007000;

    /**
     * Value in micron
     */
    @ConfigurationParameter(
            range = "900000..1010000",
            description = "STANDBY position to be used to store a filter on carousel",
            units = "micron",
            category = "autochanger")
    private volatile int standbyPosition = 997500;

    /**
     * Used only by init, to register the three alerts this class raises so that they can be
     * cleared.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;

    /**
     * Target used in place of standbyPosition when the autochanger is empty. Its default equals
     * standbyPosition. If the two are configured apart, a move here falls into the generic branch
     * of moveToAbsoluteTargetPosition, with positionRangeInTravel as tolerance, and
     * checkPositionSensors does not require the STANDBY sensors.
     */
    @ConfigurationParameter(
            range = "900000..1010000",
            description = "STANDBY position to be used when grabing a filter on Carousel",
            units = "micron",
            category = "autochanger")
    private volatile int standbyPositionEmpty = 997500;
    /**
     * Value in micron.
     */
    @ConfigurationParameter(
            range = "60000..80000",
            description = "HANDOFF position",
            units = "micron",
            category = "autochanger")
    private volatile int handoffPosition = 70000;

    /**
     * Value in micron
     */
    @ConfigurationParameter(
            range = "0..5000",
            description = "ONLINE position",
            units = "micron",
            category = "autochanger")
    private volatile int onlinePosition = 2600;

    /**
     * Value in milliseconds.
     */
    @ConfigurationParameter(
            range = "0..100000",
            description = "Time for trucks motion from ONLINE to STANDBY",
            units = "millisecond",
            category = "autochanger")
    private volatile long timeoutForTrucksMotion = 20000;

    /**
     * Value in milliseconds.
     */
    @ConfigurationParameter(
            range = "0..100000",
            description = "Time to align follower on driver controller",
            units = "millisecond",
            category = "autochanger")
    private volatile long timeoutForAlignFollower = 5000;

    /**
     * Value in micron
     */
    @ConfigurationParameter(
            range = "0..5000",
            description = "Preliminary ONLINE position, used by process which"
            + "moves a filter at ONLINE position.",
            units = "micron",
            category = "autochanger")
    private volatile int prelimaryTargetPosition = 3367;

    /**
     * Value in micron
     */
    @ConfigurationParameter(
            range = "0..5000",
            description = "Natural position at ONLINE position used by process which"
            + "moves a filter at ONLINE position.",
            units = "micron",
            category = "autochanger")
    private volatile int naturalPosition = 3215;

    /**
     * Value in micron
     */
    @ConfigurationParameter(
            range = "0..3000",
            description = "Lowest position to be used by command moveAndClampFilterOnline.",
            units = "micron",
            category = "autochanger")
    private volatile int minTargetPosition = 1800;

    /**
     * Value in Volt
     */
    @ConfigurationParameter(
            range = "0..6",
            description = "Minimum value of voltage read on proximitySensor.",
            units = "V",
            category = "autochanger")
    private volatile double umin = 2.0;

    /**
     * Value in Volt
     */
    @ConfigurationParameter(
            range = "0..8",
            description = "Maximum value of voltage read on proximitySensor.",
            units = "V",
            category = "autochanger")
    private volatile double umax = 4.6;

    /**
     * Value in Volt
     */
    @ConfigurationParameter(
            range = "0..8",
            description = "Voltage target on proximitySensor.",
            units = "V",
            category = "autochanger")
    private volatile double utarget = 2.5;

    /**
     * Value in micron per Volt
     */
    @ConfigurationParameter(
            range = "0..2000",
            description = "Adjustment factor.",
            units = "micron/V",
            category = "autochanger")
    private volatile double adjustmentFactor = 1200.0;

    /**
     * Written to both controllers by slowProfileVelocity. Every slow move uses it, including the
     * approach to ONLINE and the docking steps, not only the approach to STANDBY.
     */
    @ConfigurationParameter(
            range = "0..150",
            description = "Low speed to approach STANDBY position",
            units = "unitless",
            category = "autochanger")
    private volatile int lowSpeed = 50;

    /**
     * Written to both controllers by raiseProfileVelocity, which fastProfile calls before the long
     * travels toward approachStandbyPosition, slowMotionPosition or HANDOFF.
     */
    @ConfigurationParameter(
            range = "150..500",
            description = "High speed to approach STANDBY position",
            units = "unitless",
            category = "autochanger")
    private volatile int highSpeed = 260;

    /**
     * Paired with lowSpeed and lowDeceleration in slowProfile; after writing, slowProfile reads
     * the value back from both controllers and throws if they differ.
     */
    @ConfigurationParameter(
            range = "0..150",
            description = "Low acceleration to approach STANDBY position",
            units = "unitless",
            category = "autochanger")
    private volatile int lowAcceleration = 50;

    /**
     * Paired with highSpeed and highDeceleration in fastProfile, with the same read-back check on
     * both controllers.
     */
    @ConfigurationParameter(
            range = "50..500",
            description = "High acceleration to approach STANDBY position",
            units = "unitless",
            category = "autochanger")
    private volatile int highAcceleration = 310;

    /**
     * Written to both controllers by slowProfileDeceleration as part of slowProfile.
     */
    @ConfigurationParameter(
            range = "0..150",
            description = "Low deceleration to approach STANDBY position",
            units = "unitless",
            category = "autochanger")
    private volatile int lowDeceleration = 50;

    /**
     * Written to both controllers by raiseProfileDeceleration as part of fastProfile.
     */
    @ConfigurationParameter(
            range = "50..500",
            description = "High deceleration to approach STANDBY position",
            units = "unitless",
            category = "autochanger")
    private volatile int highDeceleration = 310;

    /**
     * End of the fast leg toward STANDBY: moveFilterToStandbyPlusDelta travels here with the fast
     * profile, realigns the follower strictly, then finishes slowly.
     */
    @ConfigurationParameter(
            range = "900000..1000000",
            description = "Approach STANDBY position",
            units = "micron",
            category = "autochanger")
    private volatile int approachStandbyPosition = 950000;

    /**
     * Point near ONLINE reached slowly before docking, and the first point the trucks back off to
     * when leaving ONLINE. With defaults it lies between onlinePosition and slowMotionPosition.
     */
    @ConfigurationParameter(
            range = "5000..15000",
            description = "Approach ONLINE position",
            units = "micron",
            category = "autochanger")
    private volatile int approachOnlinePosition = 9000;

    /**
     * Upper bound of the slow zone near ONLINE. isBetweenSlowmoAndOnline tests onlinePosition <
     * driverPosition < slowMotionPosition, so with defaults any position from 2601 to 199999
     * counts as inside.
     */
    @ConfigurationParameter(
            range = "10000..300000",
            description = "Slow motion point until online",
            units = "micron",
            category = "autochanger")
    private volatile int slowMotionPosition = 200000;

    // == internal attributes =========================================================================================
    /**
     * Position Value read on master.
     */
    private int driverPosition;

    /**
     * position read on follower.
     */
    private int followerPosition;

    /**
     * driverPosition - followerPosition.
     */
    private int deltaPosition;

    // position range for the autochange motion
    private int positionRange = 100;

    /**
     * Becomes positionRange when the target equals standbyPosition exactly. isActionCompleted
     * compares strictly, so with 100 and a target of 997500 a driver reading of 997401 completes
     * the move and 997400 does not.
     */
    @ConfigurationParameter(
            range = "0..300",
            description = "Position is reached at STANDBY if |targetPosition - driverPosition| < positionRangeAtStandby",
            units = "micron",
            category = "autochanger")
    private volatile int positionRangeAtStandby = 100;

    /**
     * Becomes positionRange when the target equals onlinePosition exactly. It is tighter than the
     * other ranges, so the trucks end within 49 microns of ONLINE with the default.
     */
    @ConfigurationParameter(
            range = "0..100",
            description = "Position is reached at ONLINE if |targetPosition - driverPosition| < positionRangeAtOnline",
            units = "micron",
            category = "autochanger")
    private volatile int positionRangeAtOnline = 50;

    /**
     * Becomes positionRange when moveToAbsoluteTargetPosition is given exactly handoffPosition.
     */
    @ConfigurationParameter(
            range = "0..300",
            description = "Position is reached at HANDOFF if |targetPosition - driverPosition| < positionRangeAtOnHandoff",
            units = "micron",
            category = "autochanger")
    private volatile int positionRangeAtHandoff = 100;

    /**
     * Not a configuration parameter. goToHandOffForLoader uses it as positionRange, and it is also
     * the exclusive bound for isPositionCorrectForExchangeWithLoader and for the early return in
     * goToHandOffForLoader.
     */
    private volatile int positionRangeAtHandoffForLoader = 50;

    /**
     * Tolerance for every target that is not exactly HANDOFF, STANDBY, ONLINE or the preliminary
     * ONLINE point, such as the approach positions, slowMotionPosition and the computed ONLINE
     * target.
     */
    @ConfigurationParameter(
            range = "0..300",
            description = "Position is reached in TRAVEL if |targetPosition - driverPosition| < positionRangeAtOnline",
            units = "micron",
            category = "autochanger")
    private volatile int positionRangeInTravel = 150;

    /**
     * Threshold passed to alignFollower by alignFollowerStrict. A |deltaPosition| of 201 triggers
     * realignment, while 200 does not.
     */
    @ConfigurationParameter(
            range = "0..300",
            description = "Value in alignFollower when we want a strict alignment : alignment of follower is done "
            + "when |deltaPosition| > deltaPositionForAlignStrict.",
            units = "micron",
            category = "autochanger")
    private volatile int deltaPositionForAlignStrict = 200;

    /**
     * Threshold passed to alignFollower by alignFollowerLenient. This is the check that
     * checkPrerequisitesForTrucksMotion runs before each checked motion.
     */
    @ConfigurationParameter(
            range = "0..500",
            description = "Value in alignFollower when we want a lenient alignment : alignment of follower is done "
            + "when |deltaPosition| > deltaPositionForAlignLenient.",
            units = "micron",
            category = "autochanger")
    private volatile int deltaPositionForAlignLenient = 400;

    /**
     * Threshold passed to alignFollower by alignFollowerForLoader after goToHandOffForLoader.
     */
    @ConfigurationParameter(
            range = "0..100",
            description = "Value in alignFollower when we want a strict alignment for interactions with Loader : "
            + "alignment of follower is done "
            + "when |deltaPosition| > deltaPositionForAlignStrictForLoader.",
            units = "micron",
            category = "autochanger")
    private volatile int deltaPositionForAlignStrictLoader = 50;

    /**
     * Plays two roles. It is the positionRange for a move to prelimaryTargetPosition, and it is
     * the largest distance from that point that findTargetOnlinePosition accepts. A move that
     * completes with |error| < 200 therefore always passes the later > 200 check.
     */
    @ConfigurationParameter(
            range = "0..400",
            description = "Proximity to preliminaryTargetPosition to allow to find the true ONLINE position",
            units = "micron",
            category = "autochanger")
    private volatile int deltaPreliminaryTargetPosition = 200;

    /**
     * value for absolute target position expected by the absolute positioning
     * command applied to the driver controller.
     */
    private int absoluteTargetPosition = 0;

    /**
     * value for absolute target position expected by the absolute positioning
     * command applied to the follower controller.
     */
    private int followerTargetPosition = 0;

    /**
     * EPOS controller of the Autochanger's rail named Xminus.
     */
    private final EPOSControllerForLinearRail acTruckXminusController;

    /**
     * EPOS controller of the Autochanger's rail named Xplus.
     */
    private final EPOSControllerForLinearRail acTruckXplusController;

    /**
     * EPOS controller of the linear rail for the autochanger trucks driver.
     * depending on the value of this.driverSide, set in
     * <code>build</code> either to
     * acTruckXminusController or acTruckXplusController
     */
    private EPOSControllerForLinearRail linearRailDriverController;

    /**
     * EPOS controller of the linear rail for the autochanger trucks follower.
     * depending on the value of this.driverSide, set in
     * <code>build</code> either to
     * acTruckXminusController or acTruckXplusController
     */
    private EPOSControllerForLinearRail linearRailFollowerController;

    /**
     * Receives the agent filter states (MOVING_TRUCKS_TO_*, TRUCKS_STOPPED) set during motions.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private MainModule main;

    /**
     * Parent device. It supplies safety checks, the brake wait time, the sensor refresh, the TCP
     * proxy used to refresh PDO data, and the online clamps.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private Autochanger autochanger;

    /**
     * Found by a path ending in /proximitySensorsDevice. Its voltage on proximitySensorInput
     * drives the ONLINE target correction and the published proximity data.
     */
    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = ".*\\/proximitySensorsDevice")
    private ADCInterface proximitySensorsDevice;

    /**
     * Input number on the ADC where proximity sensor is plugged.
     */
    @ConfigurationParameter(
            range = "1..4",
            description = "Input number on the ADC where proximity sensor is plugged",
            units = "unitless",
            category = "autochanger")
    private volatile int proximitySensorInput = 1;

    /**
     * Voltage read from proximity sensor.
     */
    private double proximityVoltage = 0.;

    /**
     * Set by updateState to true only when both trucks report the position. isAtHandoff,
     * checkPositionSensors, moveFilterToStandbyPlusDelta and the published status read it without
     * touching the sensors.
     */
    private boolean atHandoff = false;

    /**
     * Set together with atHandoff in updateState, requiring both trucks at ONLINE.
     */
    private boolean atOnline = false;

    /**
     * Set together with atHandoff in updateState, requiring both trucks at STANDBY.
     */
    private boolean atStandby = false;

    /**
     * @param truckXminus is the truck whose name is Xminus
     * @param truckXplus is the truck whose name is Xplus
     * @param acTruckXminusController referent of the linear rail controller of
     * the truck Xminus
     * @param acTruckXplusController referent of the linear rail controller of
     * the truck Xplus
     */
    public AutochangerTwoTrucks(AutochangerTruck truckXminus, AutochangerTruck truckXplus,
            EPOSControllerForLinearRail acTruckXminusController, EPOSControllerForLinearRail acTruckXplusController) {
        // Controllers are stored only by side. linearRailDriverController and
        // linearRailFollowerController stay null until build assigns the roles.
        this.truckXminus = truckXminus;
        this.truckXplus = truckXplus;
        this.acTruckXminusController = acTruckXminusController;
        this.acTruckXplusController = acTruckXplusController;
    }

    /**
     * Registers the two status data classes, then sets up a duration record and a persistent
     * counter for each of the three actions that startAction handles, and finally maps the Xminus
     * and Xplus controllers to the driver and follower roles.
     */
    public void build() {
        dataProviderDictionaryService.registerClass(StatusDataPublishedByAutoChangerTrucks.class, path);
        dataProviderDictionaryService.registerClass(StatusDataPublishedByOnlineProximityProbe.class, path);
        // Keyed by action so that the inherited motion code can count MOVE_TO_ABSOLUTE_POSITION,
        // ALIGN_FOLLOWER and MOVE_FOLLOWER_TRUCK_ALONE separately.
        movementCounter = new EnumMap<>(FcsEnumerations.MobileItemAction.class);
        for (FcsEnumerations.MobileItemAction action
                : new FcsEnumerations.MobileItemAction[]{FcsEnumerations.MobileItemAction.ALIGN_FOLLOWER,
            FcsEnumerations.MobileItemAction.MOVE_FOLLOWER_TRUCK_ALONE,
            FcsEnumerations.MobileItemAction.MOVE_TO_ABSOLUTE_POSITION}) {
            registerActionDuration(action);
            movementCounter.put(action, PersistentCounter.newCounter(
                    action.getActionCounterPath(path), subs, action.name()));
        }

        // Comparison is exact and case-sensitive. Any other value, null included, makes the Xplus
        // controller the driver.
        if ("Xminus".equals(driverSide)) {
            this.linearRailDriverController = this.acTruckXminusController;
            this.linearRailFollowerController = this.acTruckXplusController;

        } else {
            this.linearRailFollowerController = this.acTruckXminusController;
            this.linearRailDriverController = this.acTruckXplusController;
        }
    }

    @Override
    public void init() {
        super.init();
        // Returns CLEAR_ALERT for every alert and state, so all three alerts registered below can
        // be cleared without conditions.
        ClearAlertHandler alwaysClear = new ClearAlertHandler() {
            @Override
            public ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
                return ClearAlertCode.CLEAR_ALERT;
            }
        };
        alertService.registerAlert(FcsEnumerations.FcsAlert.HARDWARE_ERROR.getAlert(name), alwaysClear);
        alertService.registerAlert(FcsEnumerations.FcsAlert.SDO_ERROR.getAlert(name), alwaysClear);
        // Registered without the component name, matching releaseTruckTensionOnClamps, which
        // raises it with only a message.
        alertService.registerAlert(FcsEnumerations.FcsAlert.AC_TRUCKS_ERROR.getAlert(), alwaysClear);
    }

    /**
     * Rejects natural positions more than 1500 microns from onlinePosition, with inclusive bounds:
     * for onlinePosition 2600, values from 1100 to 4100 are accepted and 4101 throws. The bound
     * uses onlinePosition as it is at the time of the call.
     */
    @ConfigurationParameterChanger
    public void setNaturalPosition(int pos) {
        int minLimit = onlinePosition - 1500;
        int maxLimit = onlinePosition + 1500;
        if (pos < minLimit || pos > maxLimit) {
            throw new IllegalArgumentException(pos + " bad value for natural position "
                    + "must be > " + minLimit + " and < " + maxLimit);
        }
        this.naturalPosition = pos;
    }

    public String getDriverSide() {
        return driverSide;
    }

    /**
     * Returns the driver position cached by the last updatePosition. The follower position is held
     * apart in followerPosition.
     */
    @Command(type = Command.CommandType.QUERY, level = 1,
            description = "Return actual trucks position (master position). Doesn't read again the position on the controller.")
    public int getPosition() {
        return driverPosition;
    }

    @Command(type = Command.CommandType.QUERY, level = 1,
            description = "Return HANDOFF position. Doesn't read again the position on the controller.")
    public int getHandoffPosition() {
        return handoffPosition;
    }

    @Command(type = Command.CommandType.QUERY, level = 1,
            description = "Return STANDBY position. Doesn't read again the position on the controller.")
    public int getStandbyPosition() {
        return standbyPosition;
    }

    @Command(type = Command.CommandType.QUERY, level = 1,
            description = "Return ONLINE position. Doesn't read again the position on the controller.")
    public int getOnlinePosition() {
        return onlinePosition;
    }

    public int getApproachStandbyPosition() {
        return approachStandbyPosition;
    }

    public int getApproachOnlinePosition() {
        return approachOnlinePosition;
    }

    /**
     * Turns the last cached voltage into a signed offset from the voltage target, adjustmentFactor
     * * (utarget - voltage), truncated toward zero. With defaults, 2.3 V gives 240 and 2.7 V gives
     * -240. This is the same correction findTargetOnlinePosition adds to the preliminary position.
     */
    public int getOnlineProximityDistance() {
        return (int) (this.adjustmentFactor * (this.utarget - this.proximityVoltage));
    }

    @Command(type = Command.CommandType.QUERY, level = 1,
            description = "Return timeout for trucks motion.")
    public long getTimeoutForTrucksMotion() {
        return timeoutForTrucksMotion;
    }

    @Command(type = Command.CommandType.QUERY, level = 0,
            description = "Return true if the carrier is at handoff position. "
            + "This command doesn't read again the sensors.")
    public boolean isAtHandoff() {
        return atHandoff;
    }

    /**
     * Strict test on the cached driver position. With handoffPosition 70000 and range 50, a
     * position of 70049 is correct and 70050 is not.
     */
    public boolean isPositionCorrectForExchangeWithLoader() {

        return Math.abs(driverPosition - handoffPosition) < this.positionRangeAtHandoffForLoader;
    }

    /**
     * Both bounds exclusive and based on the cached position. The trucks sitting exactly at
     * onlinePosition or at slowMotionPosition give false.
     */
    public boolean isBetweenSlowmoAndOnline() {

        return driverPosition < slowMotionPosition
                && driverPosition > onlinePosition;
    }

    @Command(type = Command.CommandType.QUERY, level = 0,
            description = "Return true if the carrier is at ONLINE position. "
            + "This command doesn't read again the sensors.")
    public boolean isAtOnline() {
        return atOnline;
    }

    @Command(type = Command.CommandType.QUERY, level = 0,
            description = "Return true if the carrier is at STANDBY position. "
            + "This command doesn't read again the sensors.")
    public boolean isAtStandby() {
        return atStandby;
    }

    @Command(type = Command.CommandType.QUERY, level = 0,
            description = "Return true if the homing of the trucks has been done.")
    public boolean isHomingDone() {
        // True only when both the driver and the follower controller report homing done.
        return linearRailFollowerController.isHomingDone() && linearRailDriverController.isHomingDone();
    }

    @Command(type = Command.CommandType.QUERY, level = 0,
            description = "Return true if TruckXminus position sensors or TruckXminus position sensors are in error.")
    public boolean isPositionSensorsInError() {
        // Also true when the cached flags disagree with each other, even if neither truck flags
        // its own sensors.
        return truckXminus.isPositionSensorsInError() || truckXplus.isPositionSensorsInError()
                || positionSensorsNonConsistant();
    }

    private boolean positionSensorsNonConsistant() {
        // True when any two of the three cached position flags are set at once. && binds tighter
        // than ||, so each pair is tested on its own.
        return isAtStandby() && isAtHandoff() || isAtStandby() && isAtOnline() || isAtHandoff() && isAtOnline();
    }

    /*
     * Returns whether the position sensor errors are transient. Small jitters in position alignment sometimes put us in alignment between sensors.
     * At those times, the position sensors are correctly passive, but we're at a "not at home" position.
     */
    public boolean isPositionSensorErrorsTransient() {
        // Tolerance window in microns. An ONLINE sensor error at driverPosition 6000 with
        // onlinePosition 2600 (distance 3400) counts as transient, and at 8000 (distance 5400) it
        // does not.
        int delta = 5000;
        boolean errorHandoff = truckXminus.isHandoffSensorsInError() || truckXplus.isHandoffSensorsInError();
        boolean errorOnline = truckXminus.isOnlineSensorsInError() || truckXplus.isOnlineSensorsInError();
        boolean errorStandby = truckXminus.isStandbySensorsInError() || truckXplus.isStandbySensorsInError();
        return errorHandoff && (Math.abs(driverPosition - handoffPosition)) < delta
                || errorOnline && (Math.abs(driverPosition - onlinePosition)) < delta
                || errorStandby && (Math.abs(driverPosition - standbyPosition)) < delta;
    }

    @Override
    public void postStart() {
        FCSLOG.fine(() -> this.name + " BEGIN postStart.");
        // Controller setup runs only when both rail controllers are booted. Otherwise they are
        // left as they are, and the proximity device is still checked below.
        if (this.acTruckXplusController.isBooted() && this.acTruckXminusController.isBooted()) {
            this.initializeControllers();
            this.acTruckXplusController.updateEposState();
            this.acTruckXminusController.updateEposState();
            // Publishes the brake flag read from the Xminus controller, true when the brake is
            // activated.
            if (this.acTruckXminusController.isBrakeActivated()) {
                this.acTruckXminusController.setBrakeActivatedPub(true);
            } else {
                this.acTruckXminusController.setBrakeActivatedPub(false);
            }
            if (this.acTruckXplusController.isBrakeActivated()) {
                this.acTruckXplusController.setBrakeActivatedPub(true);
            } else {
                this.acTruckXplusController.setBrakeActivatedPub(false);
            }
            // The profile velocity, acceleration and deceleration are read from the Xminus
            // controller only.
            this.acTruckXminusController.readProfileVelocity();
            this.acTruckXminusController.readProfileAcceleration();
            this.acTruckXminusController.readProfileDeceleration();

            this.acTruckXminusController.publishData();
            this.acTruckXplusController.publishData();
        }

        // The proximity device is checked on its own. If it is not booted, an alarm is raised,
        // since the ONLINE docking reads it in findTargetOnlinePosition.
        if (this.proximitySensorsDevice.isBooted()) {
            this.proximitySensorsDevice.initializeAndCheckHardware();
            this.proximitySensorsDevice.publishData();
        } else {
            this.raiseAlarm(FcsEnumerations.FcsAlert.HARDWARE_ERROR, " proximitySensorsDevice not booted: it will be impossible "
                    + "to clamp at ONLINE.", name);
        }
        FCSLOG.fine(() -> this.name + " END postStart.");
    }

    /**
     * Initializes both controllers, then homes both. A FailedCommandException or
     * FcsHardwareException becomes a HARDWARE_ERROR alarm instead of propagating, so postStart
     * still goes on to the proximity device; other exceptions propagate.
     */
    public void initializeControllers() {
        try {
            this.acTruckXplusController.initializeAndCheckHardware();
            this.acTruckXminusController.initializeAndCheckHardware();
            homing();
            FCSLOG.info(name + " homing of autochanger trucks done.");

        } catch (FailedCommandException | FcsHardwareException ex) {
            raiseAlarm(FcsEnumerations.FcsAlert.HARDWARE_ERROR, "Couldn't initialize controllers or do homing",
                    name, ex);
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 2,
            description = "Configure Autochanger trucks driver and follower controllers.",
            alias = "initControllers")
    public void configureControllers() {
        // Digital inputs are configured on both controllers before any digital output.
        FCSLOG.info(name + " Begin configuration of the controllers");
        this.acTruckXminusController.configureDigitalInputOfLinearRails();
        this.acTruckXplusController.configureDigitalInputOfLinearRails();
        this.acTruckXminusController.configureDigitalOutputOfLinearRails();
        this.acTruckXplusController.configureDigitalOutputOfLinearRails();
        FCSLOG.info(name + " End configuration of the controllers");
    }

    @Command(type = Command.CommandType.QUERY, level = 0,
            description = "Return true if both controllers are initialized and homing of trucks are done.")
    public boolean isInitialized() {
        // Requires both controllers initialized and homing done on both.
        return this.acTruckXminusController.isInitialized() && this.acTruckXplusController.isInitialized()
                && isHomingDone();
    }

    @Command(type = Command.CommandType.QUERY, level = 1,
            description = "Check if the motion of trucks are allowed.")
    public void checkConditionsForTrucksMotion() {
        // Besides checking, this can move the follower truck, since the prerequisites step calls
        // alignFollowerLenient. Filter safety is checked first, so a failing safety check stops
        // before any alignment.
        this.autochanger.checkFilterSafetyBeforeMotion();
        this.checkPrerequisitesForTrucksMotion();
    }

    private void checkPrerequisitesForTrucksMotion() {
        // Both controllers must be initialized, or a RejectedCommandException is thrown. When they
        // are, the follower is realigned if it lags the driver by more than
        // deltaPositionForAlignLenient.
        if (this.acTruckXplusController.isInitialized() && this.acTruckXminusController.isInitialized()) {
            this.alignFollowerLenient();
        } else {
            String msg = this.name + " can't move autochanger trucks because controllers are not both initialized:\n";
            FCSLOG.severe(msg);
            throw new RejectedCommandException(msg);
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Move the trucks to HANDOFF.", timeout = 20000)
    public void goToHandOff() {
        try (AutoTimed at = new FcsUtils.AutoTimed("goToHandOff")) {
            // Goes through moveToAbsoluteTargetPosition, whose exact match on handoffPosition
            // selects positionRangeAtHandoff and the HANDOFF sensor check.
            this.moveToAbsoluteTargetPosition(this.handoffPosition);
        }
    }

    /**
     * Precise variant of goToHandOff. It skips the move when the cached position is already within
     * 50 microns, uses the loader range as tolerance, and realigns the follower with the loader
     * threshold once the brakes are back on.
     */
    public void goToHandOffForLoader() {

        // Uses the cached driverPosition without calling updatePosition, so the result depends on
        // the last refresh.
        if (Math.abs(driverPosition - this.handoffPosition) < this.positionRangeAtHandoffForLoader) {
            FCSLOG.info(name + " goToHandOffForLoader has nothing to do because position of trucks "
                    + "are already at a good position for loader. positionRangeAtHandoffForLoader = "
                    + positionRangeAtHandoffForLoader);
            return;
        }
        try (AutoTimed at = new FcsUtils.AutoTimed("goToHandOffForLoader")) {
            // positionRange must be set before goToPosition, because isActionCompleted reads it to
            // decide when the move is done.
            positionRange = this.positionRangeAtHandoffForLoader;
            absoluteTargetPosition = this.handoffPosition;
            FCSLOG.info(name + " accuracy of motion = " + positionRange + "microns");
            try (AutochangerTwoTrucks.ReleasedACBrakes g = new AutochangerTwoTrucks.ReleasedACBrakes()) {
                checkConditionsForTrucksMotion();
                checkControllersMode();
                this.checkReadyForAction();
                this.goToPosition(absoluteTargetPosition);
                // absoluteTargetPosition equals handoffPosition here, so this throws unless the
                // refreshed atHandoff flag is set.
                this.checkPositionSensors();
                main.updateAgentState(FcsEnumerations.FilterState.TRUCKS_STOPPED);
                this.publishData();
            }
        }
        // Runs after the released-brakes block has closed, so with the loader threshold of 50 a
        // residual |deltaPosition| above 50 is corrected.
        this.alignFollowerForLoader();

    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Move the trucks to ONLINE.", timeout = 20000)
    public void goToOnline() {
        try (AutoTimed at = new FcsUtils.AutoTimed("goToOnline")) {
            // Goes through moveToAbsoluteTargetPosition, where an exact match on onlinePosition
            // selects the tight ONLINE range and the ONLINE sensor check.
            this.moveToAbsoluteTargetPosition(this.onlinePosition);
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Move the trucks to STANDBY.", timeout = 20000)
    public void goToStandby() {
        try (AutoTimed at = new FcsUtils.AutoTimed("goToOnline")) {
            // Goes through moveToAbsoluteTargetPosition, where an exact match on standbyPosition
            // selects positionRangeAtStandby and the STANDBY sensor check.
            this.moveToAbsoluteTargetPosition(this.standbyPosition);
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 2,
            description = "Move Autochanger trucks to the absolute position given as argument. "
            + "At the end of motion : doesn't align follower then activate brakes and disable controllers.",
            alias = "moveABSPos", timeout = 20000)
    public void moveToAbsoluteTargetPosition(int targetPosition) {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveToAbsoluteTargetPosition")) {
            // Bounds are inclusive. With defaults, 0 and 1007000 are accepted and 1007001 throws
            // before anything moves.
            if (targetPosition < this.minActualPositionValue || targetPosition > this.maxActualPositionValue) {
                throw new IllegalArgumentException(name + "argument has to be between "
                        + this.minActualPositionValue + " and " + this.maxActualPositionValue);
            }
            // Refreshes the cached positions so the comparison below and the direction test use
            // the current driver reading.
            this.updatePosition();
            // Only an exact match skips the motion. A position 10 microns off still starts a full
            // move.
            if (this.driverPosition == targetPosition) {
                FCSLOG.info(name + " is already at target position=" + targetPosition);
            } else {
                // Brakes are released and controllers enabled for the block, then braked and
                // disabled again when it closes, on exception too.
                try (AutochangerTwoTrucks.ReleasedACBrakes g = new AutochangerTwoTrucks.ReleasedACBrakes()) {
                    // Includes the filter safety check and a lenient follower alignment, then
                    // checkControllersMode and checkReadyForAction, all before the target is
                    // stored.
                    this.checkConditionsForTrucksMotion();
                    this.checkControllersMode();
                    this.checkReadyForAction();
                    absoluteTargetPosition = targetPosition;
                    FCSLOG.info(name + " going to absolute position: " + absoluteTargetPosition);

                    // Targets are matched by exact equality and in this order. The match chooses
                    // both the agent state and the tolerance later read by isActionCompleted.
                    if (this.absoluteTargetPosition == this.handoffPosition) {
                        main.updateAgentState(FcsEnumerations.FilterState.MOVING_TRUCKS_TO_HANDOFF);
                        positionRange = positionRangeAtHandoff;

                    } else if (this.absoluteTargetPosition == this.standbyPosition) {
                        this.main.updateAgentState(FcsEnumerations.FilterState.MOVING_TRUCKS_TO_STANDBY);
                        positionRange = positionRangeAtStandby;

                    } else if (this.absoluteTargetPosition == this.onlinePosition) {
                        this.main.updateAgentState(FcsEnumerations.FilterState.MOVING_TRUCKS_TO_ONLINE);
                        positionRange = positionRangeAtOnline;
                    } else if (this.absoluteTargetPosition == this.prelimaryTargetPosition) {
                        this.main.updateAgentState(FcsEnumerations.FilterState.MOVING_TRUCKS_TO_ONLINE);
                        positionRange = this.deltaPreliminaryTargetPosition;
                    } else {
                        // Positions grow from ONLINE (2600 by default) toward STANDBY (about
                        // 997500). From 997500 to a target of 9000 the driver is above the target,
                        // so the state is MOVING_TRUCKS_TO_ONLINE with tolerance
                        // positionRangeInTravel.
                        if (this.driverPosition > absoluteTargetPosition) {
                            this.main.updateAgentState(FcsEnumerations.FilterState.MOVING_TRUCKS_TO_ONLINE);
                        } else {
                            this.main.updateAgentState(FcsEnumerations.FilterState.MOVING_TRUCKS_TO_STANDBY);
                        }
                        positionRange = positionRangeInTravel;
                    }
                    FCSLOG.info(name + " accuracy of motion = " + positionRange + "microns");
                    goToPosition(absoluteTargetPosition);
                    // Only targets equal to standbyPosition, handoffPosition or onlinePosition are
                    // checked against sensors. Intermediate targets pass without confirmation.
                    this.checkPositionSensors();
                    this.main.updateAgentState(FcsEnumerations.FilterState.TRUCKS_STOPPED);
                    this.publishData();
                }
            }
        }

    }

    /**
     * Docking sequence: fast to slowMotionPosition, slow to approachOnlinePosition, wait for the
     * protection system, strict follower alignment, then the sensor-corrected ONLINE target. The
     * brakes are back on before the clamps are locked, and the tension release that follows moves
     * the trucks again.
     */
    public void moveAndClampFilterOnline() {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveAndClampFilterOnline")) {

            try (AutochangerTwoTrucks.ReleasedACBrakes g = new AutochangerTwoTrucks.ReleasedACBrakes()) {
                moveToSlowMotionPositionWithHighVelocity();
                moveToApproachOnlinePositionWithLowVelocity();
                // Lets the protection system take in the new position before the follower
                // alignment, which brakes and disables both controllers.
                this.autochanger.waitForProtectionSystemUpdate();
                this.alignFollowerStrict();
                moveToTargetOnlinePosition();
            }

            // Runs after the released-brakes block has closed, so the trucks are braked while the
            // clamps lock.
            this.autochanger.getOnlineClamps().lockFilterAtOnline();

            // Moves the trucks to naturalPosition through goToPosition, which releases the brakes
            // again for that move.
            this.releaseTruckTensionOnClamps();
            this.autochanger.updateFCSStateToReady();
            this.publishData();
        }
    }

    /*
     * Similar to moveAndClampFilterOnline, performing all the motions but without activating the online clamps
     */
    public void moveFilterOnlineNoClamping() {
        // Same motions as moveAndClampFilterOnline. With no clamps locked there is no tension
        // release, so the trucks stay at the computed ONLINE target.
        try (AutoTimed at = new FcsUtils.AutoTimed("moveFilterOnlineNoClamping")) {

            try (AutochangerTwoTrucks.ReleasedACBrakes g = new AutochangerTwoTrucks.ReleasedACBrakes()) {
                moveToSlowMotionPositionWithHighVelocity();
                moveToApproachOnlinePositionWithLowVelocity();
                this.autochanger.waitForProtectionSystemUpdate();
                this.alignFollowerStrict();
                moveToTargetOnlinePosition();
            }
            this.autochanger.updateFCSStateToReady();
            this.publishData();
        }
    }

    public void unclampAndMoveFilterToHandoff() {
        // Checked through the autochanger's own ONLINE state, and rejected before the clamps are
        // touched.
        if (!this.autochanger.isAtOnline()) {
            throw new RejectedCommandException(name + " autochanger has to be at ONLINE for this command.");
        }

        this.autochanger.getOnlineClamps().unlockAndOpen();

        // Motion runs only if the clamps report opened after unlockAndOpen. Otherwise the method
        // returns without moving or throwing.
        if (this.autochanger.getOnlineClamps().isOpened()) {
            // The guard is built on the object returned by autochanger.getAutochangerTrucks(), so
            // its brake actions act on that instance.
            try (AutochangerTwoTrucks.ReleasedACBrakes g = this.autochanger.getAutochangerTrucks().new ReleasedACBrakes()) {
                moveToApproachOnlinePositionWithLowVelocity();
                moveToHandoffWithLowVelocity();
            }

        }
    }

    @Command(type = Command.CommandType.QUERY, level = 3,
            description = "Compute the actual online target position")
    public int findTargetOnlinePosition() {

        // Needs a fresh driver position, because the window check below runs right after the move
        // to the preliminary point.
        this.updatePosition();

        // With defaults, positions from 3167 to 3567 inclusive are accepted.
        if ((Math.abs(driverPosition - this.prelimaryTargetPosition)) > this.deltaPreliminaryTargetPosition) {
            throw new RejectedCommandException(name + "Invalid position for this command. "
                    + "Should be within a distance " + this.deltaPreliminaryTargetPosition
                    + " of preliminaryTargetPosition = " + this.prelimaryTargetPosition + " to be executed.");
        }

        // Both voltage bounds are inclusive: a reading of exactly umin or umax is accepted.
        double umeasured = readProximitySensorDevice();
        if (umeasured > this.umax) {
            throw new FcsHardwareException(name + " voltage returned by proximity sensor is too high.");
        }
        if (umeasured < this.umin) {
            throw new FcsHardwareException(name + " voltage returned by proximity sensor is too low.");
        }

        // Worked example with defaults (3367, 1200 micron/V, 2.5 V): a reading of 2.8 V gives 3367
        // - 360 = 3007, and 2.0 V gives 3367 + 600 = 3967.
        int newTargetPosition = (int) (this.prelimaryTargetPosition + this.adjustmentFactor * (this.utarget - umeasured));
        FCSLOG.info(name + " computed new target online position=" + newTargetPosition);

        // Floor at minTargetPosition. A reading of 4.5 V would give 3367 - 2400 = 967, which is
        // raised to 1800.
        newTargetPosition = Math.max(this.minTargetPosition, newTargetPosition);

        FCSLOG.info(name + " final new target online position=" + newTargetPosition);

        return newTargetPosition;

    }

    @Command(type = Command.CommandType.ACTION, level = 3,
            description = "Move a filter slowly to preliminaryTargetPosition, then computes the new target position "
            + "and finally reaches it",
            timeout = 5000)
    public void moveToTargetOnlinePosition() {
        // Slow profile first. The move to the preliminary point uses its 200-micron tolerance,
        // which keeps findTargetOnlinePosition's window check satisfied. The second move uses
        // positionRangeInTravel unless the computed target equals onlinePosition exactly.
        try (FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("moveToTargetOnlinePosition")) {
            try (ActionGuard g = new ReleasedACBrakes()) {
                this.slowProfile();
                this.moveToAbsoluteTargetPosition(prelimaryTargetPosition);
                int newTargetPosition = findTargetOnlinePosition();
                this.moveToAbsoluteTargetPosition(newTargetPosition);
            }
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 3,
            description = "Release the tension on the clamps after they are locked by moving the trucks to "
            + "a move natural position than the computed Online position.",
            timeout = 2000)
    public void releaseTruckTensionOnClamps() {

        // Unlike findTargetOnlinePosition, an out-of-range voltage here only raises an
        // AC_TRUCKS_ERROR alarm, and the move to naturalPosition still happens.
        double umeasured = readProximitySensorDevice();
        if (umeasured > this.umax) {
            this.raiseAlarm(FcsEnumerations.FcsAlert.AC_TRUCKS_ERROR, " voltage returned by proximity sensor is too high.");
        } else if (umeasured < this.umin) {
            this.raiseAlarm(FcsEnumerations.FcsAlert.AC_TRUCKS_ERROR, " voltage returned by proximity sensor is too low.");
        }

        // Calls goToPosition directly, so there are no bounds or conditions checks and
        // positionRange keeps the value set by the previous move.
        this.goToPosition(naturalPosition);

        FCSLOG.info(name + " END process docking ONLINE.");
    }

    public void moveFilterToStandby() {
        this.moveFilterToStandbyPlusDelta(0);
    }

    public void moveFilterToStandbyPlusDelta(int deltaStandbyPosition) {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveFilterToStandbyPlusDelta")) {
            // The position and the sensor-based flags are refreshed before atHandoff and atOnline
            // are read below.
            updatePosition();
            autochanger.updateStateWithSensors();

            // Only starting points with a confirmed ONLINE or HANDOFF flag are accepted.
            if (!atHandoff && !atOnline) {
                throw new RejectedCommandException(name + "autochanger should be at Online or Handoff position");
            }

            main.updateAgentState(FcsEnumerations.FilterState.MOVING_TRUCKS_TO_STANDBY);

            // From HANDOFF the follower is realigned before the brakes are released. From ONLINE
            // it is realigned only after backing off to approachOnlinePosition.
            if (!atOnline) {
                this.alignFollowerLenient();
            }

            try (AutochangerTwoTrucks.ReleasedACBrakes g = new AutochangerTwoTrucks.ReleasedACBrakes()) {
                if (this.atOnline) {
                    moveToApproachOnlinePositionWithLowVelocity();
                    alignFollowerLenient();
                }

                // With defaults, both starting cases land inside the slow zone: after leaving
                // ONLINE the trucks sit at 9000, and HANDOFF is 70000. Either way they move slowly
                // to 200000 before speeding up.
                if (this.isBetweenSlowmoAndOnline()) {
                    this.moveToSlowMotionPositionWithLowVelocity();
                }

                // Fast leg to 950000, strict realignment, then a slow final approach that may add
                // the delta.
                this.moveToApproachStandbyPositionWithHighVelocity();
                this.alignFollowerStrict();
                this.moveToStandbyPlusDeltaWithLowVelocity(deltaStandbyPosition);

                FCSLOG.info("filter ID on autochanger after moveToStandbyWithLowVelocity = " + autochanger.getFilterID());
                publishData();
            }
        }
    }

    /**
     * Slow profile, then a checked move to approachStandbyPosition with positionRangeInTravel as
     * tolerance.
     */
    public void moveToApproachStandbyPositionWithLowVelocity() {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveToApproachStandbyPositionWithLowVelocity")) {
            this.slowProfile();
            this.moveToAbsoluteTargetPosition(this.approachStandbyPosition);
        }
    }

    /**
     * Slow profile, then a checked move to approachOnlinePosition, used on the way to and from
     * ONLINE.
     */
    public void moveToApproachOnlinePositionWithLowVelocity() {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveToApproachOnlinePositionWithLowVelocity")) {
            this.slowProfile();
            this.moveToAbsoluteTargetPosition(this.approachOnlinePosition);

        }
    }

    /**
     * Slow profile, then a checked move to slowMotionPosition, used when leaving the slow zone
     * near ONLINE.
     */
    public void moveToSlowMotionPositionWithLowVelocity() {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveToApproachOnlinePositionWithLowVelocity")) {
            this.slowProfile();
            this.moveToAbsoluteTargetPosition(this.slowMotionPosition);
        }
    }

    public void alignFollowerAndMoveEmptyFromApproachToHandoff() {
        // Default form: fast move to HANDOFF with the standard HANDOFF tolerance.
        this.alignFollowerAndMoveEmptyFromApproachToHandoff(false);
    }

    public void alignFollowerAndMoveEmptyFromApproachToHandoff(boolean withPrecision) {

        try (AutoTimed at = new FcsUtils.AutoTimed("alignFollowerAndMoveEmptyFromApproachToHandoff")) {
            // Strict alignment first, then the fast profile. withPrecision picks the loader
            // variant with its 50-micron tolerance and its final loader alignment.
            alignFollowerStrict();
            fastProfile();
            if (withPrecision) {
                goToHandOffForLoader();
            } else {
                goToHandOff();
            }
        }
    }

    /**
     * Fast profile, then a checked move to approachStandbyPosition.
     */
    public void moveToApproachStandbyPositionWithHighVelocity() {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveToApproachStandbyPositionWithHighVelocity")) {
            this.fastProfile();
            this.moveToAbsoluteTargetPosition(this.approachStandbyPosition);
        }
    }

    /**
     * Fast profile, then a checked move to approachOnlinePosition.
     */
    public void moveToApproachOnlinePositionWithHighVelocity() {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveToApproachOnlinePositionWithHighVelocity")) {
            this.fastProfile();
            this.moveToAbsoluteTargetPosition(this.approachOnlinePosition);
        }
    }

    /**
     * Fast profile, then a checked move to slowMotionPosition, the first leg of ONLINE docking.
     */
    public void moveToSlowMotionPositionWithHighVelocity() {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveToApproachOnlinePositionWithHighVelocity")) {
            this.fastProfile();
            this.moveToAbsoluteTargetPosition(this.slowMotionPosition);
        }
    }

    public void moveToStandbyPlusDeltaWithLowVelocity(int deltaStandbyPosition) {
        try (AutoTimed at = new FcsUtils.AutoTimed("moveToStandbyWithLowVelocity")) {
            FCSLOG.info(this.name + " === moveToStandbyWithLowVelocity ===");
            // The carousel check runs before any profile change or motion.
            autochanger.checkCarouselDeltaPosition();
            this.slowProfile();
            // When empty, the delta is ignored and the target is standbyPositionEmpty. Otherwise a
            // non-zero delta, such as 500 giving 998000, makes the target differ from
            // standbyPosition, so the tolerance is positionRangeInTravel and the STANDBY sensors
            // are not checked.
            if (autochanger.isEmpty()) {
                moveToAbsoluteTargetPosition(this.standbyPositionEmpty);
            } else {
                moveToAbsoluteTargetPosition(this.standbyPosition + deltaStandbyPosition);
            }
        }
    }

    public void moveToStandbyWithLowVelocity() {
        this.moveToStandbyPlusDeltaWithLowVelocity(0);
    }

    /**
     * Same as the empty branch above, but it targets standbyPositionEmpty whatever the
     * autochanger's content.
     */
    public void moveEmptyToStandbyWithLowVelocity() {
        FCSLOG.info(this.name + " === moveToStandbyEmptyWithLowVelocity ===");
        autochanger.checkCarouselDeltaPosition();
        this.slowProfile();
        moveToAbsoluteTargetPosition(this.standbyPositionEmpty);
    }

    /**
     * Fast profile, then a checked move to HANDOFF.
     */
    public void moveToHandoffWithHighVelocity() {
        this.fastProfile();
        this.moveToAbsoluteTargetPosition(this.handoffPosition);

    }

    /**
     * Slow profile, then a checked move to HANDOFF, used after unclamping at ONLINE.
     */
    public void moveToHandoffWithLowVelocity() {
        this.slowProfile();
        this.moveToAbsoluteTargetPosition(this.handoffPosition);
    }

    /**
     * Lowest-level move, which both checked and unchecked paths reach. It homes if needed, stores
     * the target, runs MOVE_TO_ABSOLUTE_POSITION within timeoutForTrucksMotion and refreshes
     * state. It never sets positionRange, so callers must set it first.
     */
    private void goToPosition(int targetPosition) {
        try (ActionGuard g = new ReleasedACBrakes()) {
            FCSLOG.info(name + " moving to position " + targetPosition);
            if (!isHomingDone()) {
                this.homing();
            }
            absoluteTargetPosition = targetPosition;
            this.executeAction(FcsEnumerations.MobileItemAction.MOVE_TO_ABSOLUTE_POSITION, timeoutForTrucksMotion);
            main.updateAgentState(FcsEnumerations.FilterState.TRUCKS_STOPPED);
            main.updateStateWithSensors();
        }
    }

    /**
     * Skips the bounds and conditions checks of moveToAbsoluteTargetPosition. startAction still
     * calls checkLinearRailMotionAllowed and checkControllersMode.
     */
    @Command(type = Command.CommandType.ACTION, level = 3,
            description = "goToPosition in bypassing all safety tests. Use this command only if you know what you are doing.")
    public void recoveryGoToPosition(int pos) {
        this.goToPosition(pos);
    }

    @Command(type = Command.CommandType.ACTION, level = 2,
            description = "Activate brakes and disable the 2 controllers.")
    public void activateBrakesAndDisable() {
        try (AutoTimed at = new FcsUtils.AutoTimed("2Trucks-activateBrakesAndDisable")) {
            // Both brakes are engaged in parallel, then the brake wait time passes before the
            // drives are disabled, so the trucks are held before power is removed.
            FcsUtils.parallelRun(
                    () -> this.linearRailDriverController.activateBrake(),
                    () -> this.linearRailFollowerController.activateBrake());
            FcsUtils.sleep(this.autochanger.getWaitTimeForBrakeLR(), this.name);
            this.disableAllRails();
        }
    }

    private void disableAllRails() {
        try (AutoTimed at = new FcsUtils.AutoTimed("2Trucks-disableAllRails")) {
            FcsUtils.parallelRun(
                    () -> this.linearRailDriverController.goToSwitchOnDisabled(),
                    () -> this.linearRailFollowerController.goToSwitchOnDisabled());
        }
    }

    @Override
    public void startAction(FcsEnumerations.MobileItemAction action) {
        // Checked before every action, follower-only ones included.
        autochanger.checkLinearRailMotionAllowed();
        switch (action) {
            case MOVE_TO_ABSOLUTE_POSITION:
                this.checkControllersMode();
                // Only the driver receives a target. The follower, required above to be in
                // MASTER_ENCODER mode, tracks it.
                this.linearRailDriverController.writeTargetPosition(absoluteTargetPosition);
                this.linearRailDriverController.writeControlWord(EPOSEnumerations.ControlWord.ABSOLUTE_POSITION_AND_MOVE);
                break;
            case ALIGN_FOLLOWER:
                // During alignment the follower is enabled and released, and driven alone to
                // followerTargetPosition, which doAlignFollower sets to the driver position.
                this.linearRailFollowerController.enableAndReleaseBrake();
                this.linearRailFollowerController.writeTargetPosition(followerTargetPosition);
                this.linearRailFollowerController.writeControlWord(EPOSEnumerations.ControlWord.ABSOLUTE_POSITION_AND_MOVE);
                break;
            case MOVE_FOLLOWER_TRUCK_ALONE:
                // Uses absoluteTargetPosition, which moveFollowerTruck sets just before running
                // this action.
                this.linearRailFollowerController.writeTargetPosition(absoluteTargetPosition);
                this.linearRailFollowerController.writeControlWord(EPOSEnumerations.ControlWord.ABSOLUTE_POSITION_AND_MOVE);
                break;
            default:
                assert false : action;
        }
    }

    @Override
    public void abortAction(FcsEnumerations.MobileItemAction action, long delay) {
        // MOVE_TO_ABSOLUTE_POSITION is quick-stopped on both controllers and ALIGN_FOLLOWER is
        // stopped through stopAlignFollower. MOVE_FOLLOWER_TRUCK_ALONE gets no handling here.
        FCSLOG.info(this.name + " ABORTING action: " + action.toString() + " within delay " + delay);
        if (action == FcsEnumerations.MobileItemAction.MOVE_TO_ABSOLUTE_POSITION) {
            this.quickStopAction(action, 0);
        } else if (action == FcsEnumerations.MobileItemAction.ALIGN_FOLLOWER) {
            this.stopAlignFollower();
        }
    }

    @Override
    public void endAction(FcsEnumerations.MobileItemAction action) {
        FCSLOG.info(this.name + " ENDING action: " + action.toString());
        // Refreshes autochanger and carousel state before the fault checks, so the state is up to
        // date even if a fault then throws.
        autochanger.updateStateWithSensors();
        autochanger.carouselUpdateStandbyState();
        // Returns the follower to braked, MASTER_ENCODER and disabled, as checkControllersMode
        // requires for later moves.
        if (action == FcsEnumerations.MobileItemAction.ALIGN_FOLLOWER) {
            this.stopAlignFollower();
        }
        this.linearRailDriverController.checkFault();
        this.linearRailFollowerController.checkFault();

    }

    @Override
    public void quickStopAction(FcsEnumerations.MobileItemAction action, long delay) {
        // Both controllers are stopped, whichever action was running.
        this.linearRailDriverController.quickStop();
        this.linearRailFollowerController.quickStop();
    }

    @Command(type = Command.CommandType.ACTION, level = 2,
            description = "Enable and release brake for the 2 controllers.")
    public void enableControllersAndReleaseBrake() {
        try (AutoTimed at = new FcsUtils.AutoTimed("2Trucks-enableControllersAndReleaseBrake")) {
            // In each parallel branch the controller is enabled before its brake is released.
            FcsUtils.parallelRun(
                    () -> {
                        this.linearRailDriverController.goToOperationEnable();
                        this.linearRailDriverController.doReleaseBrake();
                    },
                    () -> {
                        this.linearRailFollowerController.goToOperationEnable();
                        this.linearRailFollowerController.doReleaseBrake();
                    });
        }
    }

    private void checkControllersMode() {
        // The driver must be in PROFILE_POSITION and the follower in MASTER_ENCODER, otherwise no
        // move is started.
        if (!this.linearRailDriverController.isInMode(EPOSEnumerations.EposMode.PROFILE_POSITION)) {
            throw new FcsHardwareException(name + " : linearRailDriverController is not in "
                    + "PROFILE_POSITION mode, can't move.");
        }
        if (!this.linearRailFollowerController.isInMode(EPOSEnumerations.EposMode.MASTER_ENCODER)) {
            throw new FcsHardwareException(name + " : linearRailFollowerController is not in "
                    + "MASTER_ENCODER mode, can't move. Follower controller mode =" + this.linearRailFollowerController.getMode());
        }
    }

    public void alignFollower(int deltaMax) {
        try (AutoTimed at = new FcsUtils.AutoTimed("alignFollower")) {
            // Fresh positions are needed because the realignment decision uses deltaPosition =
            // driverPosition - followerPosition.
            updatePosition();

            if (!isHomingDone()) {
                this.homing();
            }

            // Kept so the result of the realignment can be compared with the starting offset
            // below.
            int startDeltaPosition = deltaPosition;

            FCSLOG.info("alignFollower delta " + deltaPosition + " (max " + deltaMax + ") "
                    + ((Math.abs(deltaPosition) > deltaMax) ? "ALIGN" : "no align"));
            // Strict comparison. With the strict threshold 200, an offset of 250 triggers
            // alignment and 200 does not.
            if (Math.abs(deltaPosition) > deltaMax) {
                // The guard brakes and disables both controllers on entry and enables and releases
                // them on exit. It declares ReleasedACBrakes as its required enclosure.
                try (ActionGuard g = new ActivatedACBrakes()) {
                    // The driver must be disabled before the follower moves alone. A second check
                    // throws if it is still enabled after braking.
                    if (linearRailDriverController.isEnabled()) {
                        FCSLOG.info("!!! driver controller was enabled");
                        this.activateBrakesAndDisable();
                    }

                    if (linearRailDriverController.isEnabled()) {
                        FCSLOG.warning("!!! driver controller was STILL enabled");
                        throw new FcsHardwareException(name + " driver controller must be disabled.");
                    }
                    // The follower is sent to the driver position read at the start, so the offset
                    // should shrink toward zero.
                    doAlignFollower(driverPosition);
                    // deltaPosition holds what updatePosition last stored during the action. A
                    // change under 5 microns, for example 300 to 298, counts as no alignment and
                    // throws.
                    if (Math.abs((deltaPosition - startDeltaPosition)) < 5) {
                        throw new FcsHardwareException(name + " alignFollower did nothing : is dirty power on ?");
                    }
                }
            }
        }
    }

    public void alignFollowerLenient() {
        alignFollower(this.deltaPositionForAlignLenient);
    }

    public void alignFollowerStrict() {
        alignFollower(this.deltaPositionForAlignStrict);
    }

    public void alignFollowerForLoader() {
        alignFollower(this.deltaPositionForAlignStrictLoader);
    }

    private void stopAlignFollower() {
        FCSLOG.info(this.name + " STOP ALIGN FOLLOWER");
        // The brake wait time passes between braking and the mode change, then the follower is
        // disabled in MASTER_ENCODER mode.
        this.linearRailFollowerController.activateBrake();
        FcsUtils.sleep(this.autochanger.getWaitTimeForBrakeLR(), this.name);
        this.linearRailFollowerController.changeMode(EPOSEnumerations.EposMode.MASTER_ENCODER);
        this.linearRailFollowerController.goToSwitchOnDisabled();
        FCSLOG.info(this.name + " END STOP ALIGN FOLLOWER");
    }

    private void doAlignFollower(int pos) {
        try (AutoTimed at = new FcsUtils.AutoTimed("doAlignFollower")) {
            // Only the follower changes to PROFILE_POSITION. The mode is read back and the method
            // throws if the change did not take.
            this.linearRailFollowerController.changeMode(EPOSEnumerations.EposMode.PROFILE_POSITION);
            FCSLOG.info(this.name + " follower's alignment to be done. deltaPosition= " + deltaPosition);
            if (!this.linearRailFollowerController.isInMode(EPOSEnumerations.EposMode.PROFILE_POSITION)) {
                throw new FcsHardwareException(this.name + " can't align follower truck because couldn't "
                        + "change its mode to PROFILE_POSITION.");
            }
            followerTargetPosition = pos;
            // Runs with timeoutForAlignFollower. endAction or abortAction then restores the
            // follower through stopAlignFollower.
            this.executeAction(FcsEnumerations.MobileItemAction.ALIGN_FOLLOWER, timeoutForAlignFollower);
        }
    }

    @Command(type = Command.CommandType.QUERY, level = 3,
            description = "Move the truck attached to the follower controller, "
            + " separately from the one attached to the driving controller.")
    public void moveFollowerTruck(int newPos) {
        // Reads the follower position directly from its controller. |newPos - position| must be
        // under 2000, so a request exactly 2000 away throws.
        int followerPos = this.linearRailFollowerController.readPosition();
        if (Math.abs(followerPos - newPos) >= 2000) {
            throw new IllegalArgumentException(name + " newPos must be such as |newPos - followerPosition| < 2000");
        }
        // Brakes and disables both controllers before the follower switches to PROFILE_POSITION.
        this.activateBrakesAndDisable();

        this.linearRailFollowerController.changeMode(EPOSEnumerations.EposMode.PROFILE_POSITION);
        absoluteTargetPosition = newPos;
        // Completion also needs followerPosition within positionRange of the target, with
        // positionRange left from the last move. Nothing here returns the follower to
        // MASTER_ENCODER, so checkControllersMode rejects later moves until it is.
        this.executeAction(FcsEnumerations.MobileItemAction.MOVE_FOLLOWER_TRUCK_ALONE, timeoutForTrucksMotion);
    }

    public void checkPositionSensors() {
        // Refreshes sensor state so that the atX flags compared below are current.
        autochanger.updateStateWithSensors();

        if (this.absoluteTargetPosition == this.standbyPosition && !atStandby) {
            throw new FailedCommandException(name + ": check with sensors: STANDBY sensors don't confirm trucks position.");
        }
        if (this.absoluteTargetPosition == this.handoffPosition && !atHandoff) {
            FCSLOG.info("this.absoluteTargetPosition=" + this.absoluteTargetPosition);
            FCSLOG.info("this.handoffPosition=" + this.handoffPosition);
            FCSLOG.info("this.atHandoff=" + this.atHandoff);
            throw new FailedCommandException(name + ": check with sensors: HANDOFF sensors don't confirm trucks position.");
        }
        if (this.absoluteTargetPosition == this.onlinePosition && !atOnline) {
            throw new FailedCommandException(name + ": check with sensors: ONLINE sensors don't confirm trucks position.");
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Do homing for both  controllers.")
    public void homing() {
        try (AutoTimed at = new FcsUtils.AutoTimed("AC2Trucks-homing")) {
            // The driver is homed before the follower, then the positions are refreshed.
            this.linearRailDriverController.homing();
            this.linearRailFollowerController.homing();
            this.updatePosition();
        }
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Update trucks position in reading controller.")
    public void updatePosition() {
        // PDO data is refreshed first, so that both positions below come from the same update. For
        // example, driver 500000 and follower 499700 give a deltaPosition of 300.
        this.autochanger.getTcpProxy().updatePDOData();
        driverPosition = linearRailDriverController.getPosition();
        followerPosition = linearRailFollowerController.getPosition();
        deltaPosition = driverPosition - followerPosition;
        // Each position refresh also publishes, and publishing reads the proximity sensor again.
        this.publishData();
    }

    public void updatePositionAndPublish() {
        // Same as updatePosition, which already publishes.
        this.updatePosition();
    }

    @Command(type = Command.CommandType.QUERY, level = 0,
            description = "Update trucks position in reading controller and return position.")
    public int readPosition() {
        this.updatePosition();
        return driverPosition;
    }

    @Command(type = Command.CommandType.QUERY, level = 0,
            description = "Return a voltage in mV which represents a distance between between "
            + "filterand filter beam.")
    public double readProximitySensorDevice() {
        // The value returned is the one stored by the read loop below, in the units the device
        // returns.
        this.safeReadProximitySensorDevice();
        return proximityVoltage;
    }

    private void readProximityVoltage() {
        this.proximityVoltage = this.proximitySensorsDevice.readVoltage(this.proximitySensorInput);
    }

    private void safeReadProximitySensorDevice() {
        this.readProximityVoltage();
        // After one read, FcsUtils.waitCondition is given the test voltage > 0 and a re-read
        // action, with 200 as its last argument. A zero or negative reading is not accepted as
        // final.
        FcsUtils.waitCondition(() -> proximityVoltage > 0, () -> readProximityVoltage(), "safeReadProximityVoltage", 200);
    }

    @Override
    public boolean myDevicesReady() {
        // Ready means both controllers initialized and homing done on both.
        return isInitialized();
    }

    @Override
    public boolean isActionCompleted(FcsEnumerations.MobileItemAction action) {

        switch (action) {
            case MOVE_TO_ABSOLUTE_POSITION:
                FCSLOG.info(name + " /driverPosition=" + driverPosition
                        + " /position to reach = " + absoluteTargetPosition
                        + " /positionRange = " + positionRange);
                // Strict test on the cached driver position against the tolerance chosen by the
                // caller. The follower offset is not part of this test.
                return (Math.abs(driverPosition - absoluteTargetPosition) < positionRange);

            case ALIGN_FOLLOWER:
                FCSLOG.info(name + " linearRailFollowerController.isTargetReached()=" + linearRailFollowerController.isTargetReached()
                        + " /driverPosition=" + driverPosition);
                // Relies on the follower controller's own target-reached flag.
                return this.linearRailFollowerController.isTargetReached();

            case MOVE_FOLLOWER_TRUCK_ALONE:
                // Needs both the controller flag and the cached follower position within
                // positionRange.
                return this.linearRailFollowerController.isTargetReached()
                        && Math.abs(this.followerPosition - this.absoluteTargetPosition) < positionRange;

            default:
                assert false : action;
                return false;
        }
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        try {
            // Faults are checked before the position is read, so a faulted controller throws
            // before the completion test sees a new position.
            this.acTruckXminusController.checkFault();
            this.acTruckXplusController.checkFault();
            this.updatePosition();
            this.acTruckXminusController.publishDataDuringMotion();
            this.acTruckXplusController.publishDataDuringMotion();
        } catch (SDORequestException ex) {
            raiseWarning(FcsEnumerations.FcsAlert.SDO_ERROR,
                    "=> ERROR IN READING CONTROLLERS:", name, ex);
        }

    }

    public void updateState() {
        try (AutoTimed at = new FcsUtils.AutoTimed("updateState-ac2Trucks")) {
            // The three flags are set together under this object's lock. Each one requires both
            // trucks to agree.
            synchronized (this) {
                atHandoff = truckXminus.isAtHandoff() && truckXplus.isAtHandoff();
                atOnline = truckXminus.isAtOnline() && truckXplus.isAtOnline();
                atStandby = truckXminus.isAtStandby() && truckXplus.isAtStandby();
            }
            updatePosition();
        }
        // Each truck's data is published after the position refresh.
        truckXminus.publishData();
        truckXplus.publishData();
    }

    public void slowProfile() {
        // Values are written to both controllers, then read back and compared. A mismatch throws
        // FcsHardwareException before anything is published.
        this.slowProfileVelocity();
        this.slowProfileAcceleration();
        this.slowProfileDeceleration();
        this.checkProfileVelocity();
        this.checkProfileAcceleration();
        this.checkProfileDeceleration();
        this.linearRailDriverController.publishData();
        this.linearRailFollowerController.publishData();
    }

    public void fastProfile() {

        // Same write, check and publish sequence as slowProfile, using the high values.
        this.raiseProfileVelocity();
        this.raiseProfileAcceleration();
        this.raiseProfileDeceleration();
        this.checkProfileVelocity();
        this.checkProfileAcceleration();
        this.checkProfileDeceleration();
        this.linearRailDriverController.publishData();
        this.linearRailFollowerController.publishData();
    }

    public void slowProfileVelocity() {
        this.linearRailDriverController.changeProfileVelocity(this.lowSpeed);
        this.linearRailFollowerController.changeProfileVelocity(this.lowSpeed);
        FCSLOG.info(this.name + " new ProfileVelocity=" + this.lowSpeed);
    }

    public void raiseProfileVelocity() {
        this.linearRailDriverController.changeProfileVelocity(this.highSpeed);
        this.linearRailFollowerController.changeProfileVelocity(this.highSpeed);
        FCSLOG.info(this.name + " new ProfileVelocity=" + this.highSpeed);
    }

    private void checkProfileVelocity() {

        // The velocity values read back are cast to int before comparison, while acceleration and
        // deceleration are compared as long.
        int followerV = (int) this.linearRailFollowerController.readParameter(EPOSEnumerations.Parameter.ProfileVelocity);
        int driverV = (int) this.linearRailDriverController.readParameter(EPOSEnumerations.Parameter.ProfileVelocity);
        if (followerV != driverV) {
            throw new FcsHardwareException(this.name + " driver and follower ProfileVelocity are not the same. "
                    + "DRIVER velocity =" + driverV + " and FOLLOWER velocity =" + followerV);
        }
    }

    private void checkProfileAcceleration() {

        // Throws if the two controllers hold different accelerations, so the driver and follower
        // are not moved with different profiles.
        long followerAcc = this.linearRailFollowerController.readParameter(EPOSEnumerations.Parameter.ProfileAcceleration);
        long driverAcc = this.linearRailDriverController.readParameter(EPOSEnumerations.Parameter.ProfileAcceleration);
        if (followerAcc != driverAcc) {
            throw new FcsHardwareException(this.name + " driver and follower ProfileAcceleration are not the same. "
                    + "DRIVER acceleration =" + driverAcc + " and FOLLOWER acceleration =" + followerAcc);
        }
    }

    private void checkProfileDeceleration() {

        // Throws if the two controllers hold different decelerations, as checkProfileAcceleration
        // does for acceleration.
        long followerDec = this.linearRailFollowerController.readParameter(EPOSEnumerations.Parameter.ProfileDeceleration);
        long driverDec = this.linearRailDriverController.readParameter(EPOSEnumerations.Parameter.ProfileDeceleration);
        if (followerDec != driverDec) {
            throw new FcsHardwareException(this.name + " driver and follower ProfileDeceleration are not the same. "
                    + "DRIVER deceleration =" + driverDec + " and FOLLOWER deceleration =" + followerDec);
        }
    }

    public void raiseProfileAcceleration() {
        this.linearRailDriverController.changeProfileAcceleration(this.highAcceleration);
        this.linearRailFollowerController.changeProfileAcceleration(this.highAcceleration);
        FCSLOG.info(this.name + " new ProfileAcceleration=" + this.highAcceleration);
    }

    public void slowProfileAcceleration() {
        this.linearRailDriverController.changeProfileAcceleration(this.lowAcceleration);
        this.linearRailFollowerController.changeProfileAcceleration(this.lowAcceleration);
        FCSLOG.info(this.name + " new ProfileAcceleration=" + this.lowAcceleration);
    }

    public void raiseProfileDeceleration() {
        this.linearRailDriverController.changeProfileDeceleration(this.highDeceleration);
        this.linearRailFollowerController.changeProfileDeceleration(this.highDeceleration);
        FCSLOG.info(this.name + " new ProfileDeceleration=" + this.highDeceleration);
    }

    public void slowProfileDeceleration() {
        this.linearRailDriverController.changeProfileDeceleration(this.lowDeceleration);
        this.linearRailFollowerController.changeProfileDeceleration(this.lowDeceleration);
        FCSLOG.info(this.name + " new ProfileDeceleration=" + this.lowDeceleration);
    }

    public StatusDataPublishedByAutoChangerTrucks createStatusDataPublishedByAutoChangerTrucks() {
        // Built from cached positions and flags. Only isHomingDone and isPositionSensorsInError
        // query the trucks or controllers.
        StatusDataPublishedByAutoChangerTrucks s = new StatusDataPublishedByAutoChangerTrucks();
        s.setDriverPosition(this.driverPosition);
        s.setFollowerPosition(this.followerPosition);
        s.setHomingDone(isHomingDone());
        s.setAtHandoff(this.atHandoff);
        s.setAtOnline(this.atOnline);
        s.setAtStandby(this.atStandby);
        s.setInError(this.isPositionSensorsInError());
        return s;
    }

    public StatusDataPublishedByOnlineProximityProbe createStatusDataPublishedByOnlineProximityProbe() {
        StatusDataPublishedByOnlineProximityProbe s = new StatusDataPublishedByOnlineProximityProbe();
        // Reads the sensor before computing the distance, so the distance uses this fresh voltage.
        s.setProximityVoltage(this.readProximitySensorDevice());
        s.setProximityDistance(this.getOnlineProximityDistance());
        return s;
    }

    @Override
    public void publishData() {
        // Both status messages go out under the same path. Building the second one reads the
        // proximity sensor.
        this.subs.publishSubsystemDataOnStatusBus(new KeyValueData(path,
                this.createStatusDataPublishedByAutoChangerTrucks()));
        this.subs.publishSubsystemDataOnStatusBus(new KeyValueData(path,
                this.createStatusDataPublishedByOnlineProximityProbe()));
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The brakes are engaged only when both rail controllers are booted.
        if (linearRailDriverController.isBooted() && linearRailFollowerController.isBooted()) {
            this.activateBrakesAndDisable();
        }
        FCSLOG.info(name + " is shutdown.");
    }

    /**
     * Guard used around every motion. Its pre-action enables both controllers and releases the
     * brakes, and its post-action brakes and disables them. Many methods open it while an outer
     * caller already holds one.
     */
    public class ReleasedACBrakes extends ActionGuard {

        public ReleasedACBrakes() {
        }

        @Override
        public Runnable getPreAction() {
            return () -> {
                AutochangerTwoTrucks.this.enableControllersAndReleaseBrake();
            };
        }

        @Override
        public Runnable getPostAction() {
            return () -> {
                AutochangerTwoTrucks.this.activateBrakesAndDisable();
            };
        }
    }

    /**
     * Inverse guard used by alignFollower. Its pre-action brakes and disables both controllers so
     * the follower can move alone, and its post-action enables them and releases the brakes again.
     */
    public class ActivatedACBrakes extends ActionGuard {

        public ActivatedACBrakes() {
        }

        @Override
        public Runnable getPreAction() {
            return () -> {
                AutochangerTwoTrucks.this.activateBrakesAndDisable();
            };
        }

        @Override
        public Runnable getPostAction() {
            return () -> {
                AutochangerTwoTrucks.this.enableControllersAndReleaseBrake();
            };
        }

        @Override
        public Class<? extends ActionGuard> requiredEnclosure() {
            // Declares ReleasedACBrakes as the guard this one must be opened inside.
            return ReleasedACBrakes.class;
        }
    }

}
