/*
 * Drives the three autochanger online clamps (Y-minus, X-minus, X-plus) as one unit. Aggregate
 * queries combine the per-clamp states, requiring all three to agree for OPENED, CLOSED or LOCKED
 * and any one for error or travel. Action commands refresh the sensors, check the combined state,
 * then move Y-minus first and the two X clamps in parallel. A lock status is derived either from
 * the clamp states or from a temperature-compensated strain gauge reading and is published on the
 * status bus under this component's path. The lifecycle calls build, then init, then postStart;
 * postStart also seeds the lock status from the strain gauge.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupField.Strategy;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.framework.Signal;
import org.galvirio.ccs.framework.SignalHandler;
import org.galvirio.ccs.framework.TreeWalkerDiag;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;
import org.galvirio.ccs.subsystems.fcs.common.ControlledBySensors;
import org.galvirio.ccs.subsystems.fcs.common.StrainGauge;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenSeneca4RTD;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

public class AutochangerThreeOnlineClamps implements ControlledBySensors, SignalHandler, HasLifecycle {

    private static final Logger FCSLOG = Logger.getLogger(AutochangerThreeOnlineClamps.class.getName());

    @LookupName
    protected String name;

    @LookupPath
    protected String path;

    @LookupField(strategy = Strategy.ANCESTORS)
    private Subsystem subs;

    @LookupField(strategy = Strategy.TREE)
    protected Autochanger autochanger;

    @LookupField(strategy = Strategy.TREE, pathFilter = ".*\\/onlineStrainGauge")
    private StrainGauge onlineStrainGauge;

    @LookupField(strategy = Strategy.TREE, pathFilter = ".*\\/tempSensorsDevice2")
    private CanOpenSeneca4RTD tempSensorsDevice2;

    @LookupField(strategy = Strategy.TREE)
    private AlertService alertService;

    @LookupField(strategy = Strategy.TREE)
    protected DataProviderDictionaryService dataProviderDictionaryService;

    /**
     * The three clamps are fixed at construction; every aggregate query names them explicitly
     * rather than going through clampsList.
     */
    protected final AutochangerOnlineClamp onlineClampXminus;
    protected final AutochangerOnlineClamp onlineClampXplus;
    
    protected final AutochangerOnlineClamp onlineClampYminus;

    /**
     * Ordered Y-minus, X-minus, X-plus; this order drives signal forwarding, the per-clamp updates
     * in updateState and postStart, and the startup debug text.
     */
    protected final AutochangerOnlineClamp clampsList[];

    /**
     * Stays UNKNOWN until updateState or postStart computes it.
     * createStatusDataPublishedByThreeClamps publishes it as is, without recomputing it.
     */
    private LockStatus lockStatus = LockStatus.UNKNOWN;
    protected ScheduledFuture<?> currentRampHandle;

    @LookupField(strategy = Strategy.TREE)
    private AgentPeriodicTaskService periodicTaskService;

    @ConfigurationParameter(range = "0..30000", description = "Timeout in milliseconds : if closing the clamps last more than this amount of time, then the subsystem goes in ERROR.", units = "millisecond", category = "autochanger")
    protected volatile int timeoutForLockingClamps = 15000;

    @ConfigurationParameter(range = "0..30000", description = "Timeout in milliseconds : if unlocking the clamps last more than this amount of time, then the subsystem goes in ERROR.", units = "millisecond", category = "autochanger")
    protected volatile int timeoutForUnlockingClamps = 20000;
    
    @ConfigurationParameter(range = "0..5000", description = "Maximum time in milliseconds to lock the 3 clamps", units = "millisecond", category = "autochanger")
    protected volatile int maxTimeToLockAllClamps = 3000;

    @ConfigurationParameter(range = "0..5000", description = "Maximum time in milliseconds to unlock the 3 clamps", units = "millisecond", category = "autochanger")
    protected volatile int maxTimeToUnlockAllClamps = 3000;

    @ConfigurationParameter(range = "0..5000", description = "Maximum time in milliseconds to open the 3 clamps", units = "millisecond", category = "autochanger")
    protected volatile int maxTimeToOpenClampsX = 2000;

    @ConfigurationParameter(range = "0..5000", description = "Maximum time in milliseconds to close the 3 clamps", units = "millisecond", category = "autochanger")
    protected volatile int maxTimeToCloseClampsX = 2000;

    @ConfigurationParameter(range = "50..1000", description = "Minimal period for current ramps. Should be > 50", units = "millisecond", category = "autochanger")
    protected volatile int minPeriod = 200;

    /**
     * The three strain thresholds form descending bands that are tested in order in
     * computeStrainGaugeLockStatus, so they only make sense while maxClosedStrain >
     * maxLockedStrain > minLockedStrain.
     */
    @ConfigurationParameter(range = "-10000..10000", units = "mV", description = "If strain superior to maxClosedStrain, clamps are OPENED", category = "autochanger")
    private volatile short maxClosedStrain = 1572;

    @ConfigurationParameter(range = "-10000..10000", units = "mV", description = "If strain strictly inferior to maxLockedStrain, clamps are LOCKED", category = "autochanger")
    private volatile short maxLockedStrain = 1484;

    @ConfigurationParameter(range = "-10000..10000", units = "mV", description = "If strain strictly inferior to minLockedStrain, clamps may be in ERROR", category = "autochanger")
    private volatile short minLockedStrain = 500;

    /**
     * Strain units removed per degree above 20°C. Example: raw 1500 at 25°C gives 1500 - 2.978*5 =
     * 1485.11, truncated to 1485, which is just above maxLockedStrain and therefore reads as
     * CLOSED.
     */
    @ConfigurationParameter(range = "0..5", units = "unitless", description = "Gain to convert from raw strain to temperature-aware strain", category = "autochanger")
    private volatile double strainGain = 2.978;

    /**
     * Holds the last successful gauge reading. If the gauge is not booted, the previous value
     * (initially 0) is reused when normalizing.
     */
    private short rawStrain = 0;
    private short normalizedStrain = 0;

    /**
     * Only postStart sets this, and only to true, after a strain-based lock status was computed
     * without an SDO read error.
     */
    private boolean lockStatusInitialized = false;

    /**
     * Builds clampsList with Y-minus first, matching the order in which the commands below move
     * the clamps.
     */
    public AutochangerThreeOnlineClamps(AutochangerOnlineClamp onlineClampXminus, AutochangerOnlineClamp onlineClampXplus, 
                                        AutochangerOnlineClamp onlineClampYminus) {
        this.onlineClampXminus = onlineClampXminus;
        this.onlineClampXplus = onlineClampXplus;
        this.onlineClampYminus = onlineClampYminus;
        this.clampsList = new AutochangerOnlineClamp[]{onlineClampYminus, onlineClampXminus, onlineClampXplus};
    }

    @Override
    public AlertService getAlertService() {
        return alertService;
    }

    @Override
    public Subsystem getSubsystem() {
        return subs;
    }

    /**
     * Registers the status class under path, the same key that publishData uses for its
     * KeyValueData.
     */
    public void build() {
        dataProviderDictionaryService.registerClass(StatusDataPublishedByAutochangerThreeClamps.class, path);
    }

    @Override
    public void init() {
        // Each alert registered here can be cleared at any time, because this handler answers
        // CLEAR_ALERT whatever the alert or its state.
        ClearAlertHandler alwaysClear = new ClearAlertHandler() {
            @Override
            public ClearAlertHandler.ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
                return ClearAlertHandler.ClearAlertCode.CLEAR_ALERT;
            }
        };
        alertService.registerAlert(FcsAlerts.AC_SENSOR_ERROR.getAlert(name), alwaysClear);
        alertService.registerAlert(FcsAlerts.CAN_BUS_READING_ERROR.getAlert(name), alwaysClear);
        // AC_SENSOR_ERROR is registered twice: once under this component's name and
        // once without it.
        alertService.registerAlert(FcsAlerts.AC_SENSOR_ERROR.getAlert(), alwaysClear);
        alertService.registerAlert(FcsAlerts.AC_ONLINE_CLAMPS_CLOSED_AT_STARTUP.getAlert(), alwaysClear);
        alertService.registerAlert(FcsAlerts.AC_ONLINE_CLAMPS_STAY_ENABLED.getAlert(), alwaysClear);
    }

    /**
     * Forwards the signal to each clamp in clampsList order and then tells the tree walker to
     * continue into the children.
     */
    @Override
    public TreeWalkerDiag signal(Signal signal) {
        for (AutochangerOnlineClamp clamp : clampsList) {
            clamp.signal(signal);
        }
        return TreeWalkerDiag.HANDLING_CHILDREN;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Returns true if lockStatus has been first initialized from strain.")
    public boolean isLockStatusInitialized() {
        return lockStatusInitialized;
    }

    /**
     * Combines the homing flags kept on the FCS side. checkHomingStatusOnController instead reads
     * them from the controllers.
     */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Returns true if homing has been done for the 3 ONLINE clamp controllers.")
    public boolean isHomingDone() {
        return onlineClampXminus.isHomingDone() && onlineClampXplus.isHomingDone() && onlineClampYminus.isHomingDone();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Reads the homing status on each controller of the online clamps. Returns true if all status are true.")
    public boolean checkHomingStatusOnController() {
        return onlineClampXminus.checkHomingStatusOnController() && onlineClampXplus.checkHomingStatusOnController() && onlineClampYminus.checkHomingStatusOnController();
    }

    /**
     * When the FCS and controller views disagree in aggregate, all three clamps resync from their
     * controller status words. Example: FCS false and controller true gives "Homing status is set
     * to done."; both true gives "Homing status: done".
     */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Reads the homing status on each controller of the online clamps. "
            + "Update homingDone in FCS according to the results. If all are true, homingDone is set to true, "
            + "otherwise it is set to false.")
    public String updateHomingStatusAccordingToController() {
        String message = "Homing status";
        boolean fcsHomingDoneStatus = isHomingDone();
        boolean controllerHomingDoneStatus = checkHomingStatusOnController();
        if (fcsHomingDoneStatus == controllerHomingDoneStatus) {
            message += (fcsHomingDoneStatus ? ": done" : ": undone (already up to date).");
        } else {
            onlineClampXminus.updateHomingFromControllerStatusWord();
            onlineClampXplus.updateHomingFromControllerStatusWord();
            onlineClampYminus.updateHomingFromControllerStatusWord();
            message += (controllerHomingDoneStatus ? " is set to done." : " is set to undone.");
        }
        return message;
    }

    /**
     * Values from 50 upward are stored and smaller ones throw. For example, 49 is rejected and 50
     * is accepted.
     */
    @ConfigurationParameterChanger
    public void setMinPeriod(int minPeriod) {
        if (minPeriod < 50) {
            throw new IllegalArgumentException(minPeriod + " bad value for minPeriod. should be > 50");
        }
        this.minPeriod = minPeriod;
    }

    public LockStatus getLockStatus() {
        return lockStatus;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Returns true if the 3 clamps are LOCKED.")
    public boolean isLocked() {
        return onlineClampXminus.isLocked() && onlineClampXplus.isLocked() && onlineClampYminus.isLocked();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Returns true if the 3 clamps are CLOSED.")
    public boolean isClosed() {
        return onlineClampXminus.isClosed() && onlineClampXplus.isClosed() && onlineClampYminus.isClosed();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Returns true if any of the 3 clamps is CLOSED.")
    public boolean isAnyClosed() {
        // True as soon as one clamp reports CLOSED; postStart uses it to detect the startup state
        // that needs an expert.
        return Arrays.stream(clampsList).anyMatch(c -> c.isClosed());
    }

    public boolean areAllDisabled() {
        // True only when no controller reports itself enabled. lockClamps polls this because the
        // controllers are expected to disable themselves after locking.
        return Arrays.stream(clampsList).allMatch(c -> !c.getController().isEnabled());
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Returns true if the 3 clamps are OPENED.")
    public boolean isOpened() {
        return onlineClampXminus.isOpened() && onlineClampXplus.isOpened() && onlineClampYminus.isOpened();
    }

    /**
     * True if any single clamp is moving. Both computeLockStatus and computeLockStatusFromStrain
     * give this priority over the partial states.
     */
    private boolean isInTravel() {
        return onlineClampXminus.isInTravel() || onlineClampXplus.isInTravel() || onlineClampYminus.isInTravel();
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Returns true if one of the clamp is in error.")
    public boolean isInError() {
        return onlineClampXminus.isInError() || onlineClampXplus.isInError() || onlineClampYminus.isInError();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the 3 onlineClamps hardware is ready : controllers ready, controllers parameters checked and controllers configured.")
    public boolean isInitialized() {
        return onlineClampXminus.isInitialized() && onlineClampXplus.isInitialized() && onlineClampYminus.isInitialized();
    }

    /**
     * If all clamps are closed or any is in travel, Y-minus homes first and then both X clamps
     * home in parallel. Otherwise all three must be opened, and then every clamp homes
     * concurrently and the method awaits all of them. A mixed state, such as one opened and one
     * closed with none moving, is rejected.
     */
    @Command(type = Command.CommandType.ACTION, level = 2, description = "Perform homing of the three online clamps in CURRENT mode. "
            + "Legacy method, only use if strictly necessary.", timeout = 6000)
    public void homingLegacy() {
        try ( FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("homingLegacy")) {
            if (! (isClosed() || isInTravel())) {
                if (!isOpened()) {
                    throw new RejectedCommandException(name + " online clamps should be OPENED or CLOSED before attempting homing.");
                }

                FcsUtils.AsyncTasks asyncRun = FcsUtils.asyncRun();
                for (AutochangerOnlineClamp clamp : clampsList) {
                    asyncRun.asyncRun(() -> {
                        clamp.openInCurrentModeAndHoming();
                    });
                }
                asyncRun.await();
            } else {
                onlineClampYminus.openInCurrentModeAndHoming();
                FcsUtils.parallelRun(() -> {
                    onlineClampXminus.openInCurrentModeAndHoming();
                }, () -> {
                    onlineClampXplus.openInCurrentModeAndHoming();
                });
            }
        }
    }

    /**
     * Accepts all-closed, any-in-travel or all-opened. Y-minus always homes alone first with the
     * current-mode homing, and the X clamps then use openAndHoming in parallel.
     */
    @Command(type = Command.CommandType.ACTION, level = 2, description = "Perform homing of the three online clamps: "
            + "current threshold homing or X clamps, legacy homing for Y. This is the preferred homing method for the online clamps.", timeout = 10000)
    public void homing() {
        try ( FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("homing")) {
            if (! (isClosed() || isInTravel() || isOpened())) {
                throw new RejectedCommandException(name + " online clamps should be OPENED or CLOSED before attempting homing.");
            }
            onlineClampYminus.openInCurrentModeAndHoming();
            FcsUtils.parallelRun(() -> {
                onlineClampXminus.openAndHoming();
            }, () -> {
                onlineClampXplus.openAndHoming();
            });
        }
    }

    /**
     * Same branching as homingLegacy, but every clamp uses openAndHoming, whether run concurrently
     * from all-opened or sequenced Y-minus first otherwise.
     */
    @Command(type = Command.CommandType.ACTION, level = 2, description = "Perform homing of the three online clamps: "
            + "current threshold homing from the controller for all three clamps", timeout = 10000)
    public void homingCurrentThreshold() {
        try ( FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("homingCurrentThreshold")) {
            if (! (isClosed() || isInTravel())) {
                if (!isOpened()) {
                    throw new RejectedCommandException(name + " online clamps should be OPENED or CLOSED before attempting homing.");
                }

                FcsUtils.AsyncTasks asyncRun = FcsUtils.asyncRun();
                for (AutochangerOnlineClamp clamp : clampsList) {
                    asyncRun.asyncRun(() -> {
                        clamp.openAndHoming();
                    });
                }
                asyncRun.await();
            } else {
                onlineClampYminus.openAndHoming();
                FcsUtils.parallelRun(() -> {
                    onlineClampXminus.openAndHoming();
                }, () -> {
                    onlineClampXplus.openAndHoming();
                });
            }
        }
    }

    /**
     * Homing must be done. Sensors are refreshed before the state test, so the decision never
     * rests on a stale state. When all clamps are opened, the autochanger's conditions are checked
     * first. All-closed is a logged no-op, and any other state is rejected.
     */
    @Command(type = Command.CommandType.ACTION, level = 2, description = "Close the three online clamps in profile position mode. Homing of the clamps is required", timeout = 10000)
    public void closeClamps() {
        try ( FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("closeClamps")) {
            if (!isHomingDone()) {
                throw new RejectedCommandException(name + " homing not done yet. Can't close.");
            }
            updateStateAndCheckSensors();
            if (isOpened()) {
                autochanger.checkConditionsForActioningOnlineClamps();
                onlineClampYminus.close();
                FcsUtils.parallelRun(() -> {
                    onlineClampXminus.close();
                }, () -> {
                    onlineClampXplus.close();
                });
            } else if (isClosed()) {
                FCSLOG.info(name + " clamps already CLOSED nothing to do");
            } else {
                throw new RejectedCommandException(name + " unable to close the clamps currently. Check that the three clamps are unlocked and opened before proceeding.");
            }
        }
    }

    /**
     * Only all-closed clamps are opened. Y-minus is checked for readiness and opened before the X
     * clamps open in parallel. All-opened is a no-op, and any other combination throws.
     */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Open the three online clamps in profile position mode. Homing of the clamps is required", timeout = 10000)
    public void openClamps() {
        try ( FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("openClamps")) {
            if (!isHomingDone()) {
                throw new RejectedCommandException(name + " homing not done yet for the 3 clamps. Can't open.");
            }
            updateStateAndCheckSensors();
            if (isClosed()) {
                onlineClampYminus.checkReadyForAction();
                onlineClampYminus.open();
                FcsUtils.parallelRun(() -> {
                    onlineClampXminus.open();
                }, () -> {
                    onlineClampXplus.open();
                });
            } else if (isOpened()) {
                FCSLOG.info(name + " clamps already OPENED. Nothing to do.");
            } else {
                throw new RejectedCommandException(name + " unable to open the clamps currently. Check that the three clamps are closed and unlocked before proceeding.");
            }
        }
    }

    /**
     * Same flow as openClamps, except that the X clamps use openNoBrake while Y-minus opens
     * normally.
     */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Open the three online clamps in profile position mode. Brakes on X clamps are not put. Homing of the clamps is required", timeout = 10000)
    public void openClampsNoXBrakes() {
        try ( FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("openClampsNoXBrakes")) {
            if (!isHomingDone()) {
                throw new RejectedCommandException(name + " homing not done yet for the 3 clamps. Can't open.");
            }
            updateStateAndCheckSensors();
            if (isClosed()) {
                onlineClampYminus.checkReadyForAction();
                onlineClampYminus.open();
                FcsUtils.parallelRun(() -> {
                    onlineClampXminus.openNoBrake();
                }, () -> {
                    onlineClampXplus.openNoBrake();
                });
            } else if (isOpened()) {
                FCSLOG.info(name + " clamps already OPENED. Nothing to do.");
            } else {
                throw new RejectedCommandException(name + " has to be closed before.");
            }
        }
    }

    /**
     * The closed test comes before the locked test, so only all-closed clamps get locked. After
     * locking, the controllers are polled until all are disabled, refreshing the sensors between
     * checks.
     */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Lock the three online clamps for good positioning of the filter", timeout = 10000)
    public void lockClamps() {
        try ( FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("lockClamps")) {
            updateStateAndCheckSensors();
            if (isClosed()) {
                onlineClampYminus.lock();
                FcsUtils.parallelRun(() -> {
                    onlineClampXminus.lock();
                }, () -> {
                    onlineClampXplus.lock();
                });
                try {
                    FcsUtils.checkAndWaitConditionWithTimeoutAndFixedDelay(() -> areAllDisabled(), () -> updateStateAndCheckSensors(), "waitForCurrentDisabled", "At least one online clamp controller is still enabled after lockClamps().", 250, 100);
                } catch (RejectedCommandException e) {
                    String msg = "Autochanger Online Clamps Controllers in an unexpected state:\nThey should have been disabled after lock(), but at least one has been found enabled.\n"
                            + "This state need to be reviewed by an expert.\n"
                            + "You should contact a FES expert with the debug information below to confirm the state of the Autochanger Online Clamps Controllers, and decide what to do next.\n"
                            + "Debug info:\n"
                            + "Yminus: " + (onlineClampYminus.getController().isEnabled() ? "enabled" : "disabled")
                            + ", Xminus: " + (onlineClampXminus.getController().isEnabled() ? "enabled" : "disabled")
                            + ", Xplus: " + (onlineClampXplus.getController().isEnabled() ? "enabled" : "disabled");
                    raiseAlarm(FcsAlerts.AC_ONLINE_CLAMPS_STAY_ENABLED, msg);
                    throw e;
                }
            } else if (isLocked()) {
                FCSLOG.info(name + " is already LOCKED. Nothing to do.");
            } else {
                throw new RejectedCommandException(name + " have to be CLOSED before being locked.");
            }
        }
    }

    /**
     * Only all-locked clamps are unlocked, Y-minus first and then the X clamps in parallel. All
     * three controllers are then sent to switch-on-disabled concurrently. All-closed is treated as
     * already unlocked.
     */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Unlock the three online clamps to put them in closed position and disabled", timeout = 10000)
    public void unlockClamps() {
        try ( FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("unlockClamps")) {
            updateStateAndCheckSensors();
            if (isLocked()) {
                onlineClampYminus.unlock();
                FcsUtils.parallelRun(() -> {
                    onlineClampXminus.unlock();
                }, () -> {
                    onlineClampXplus.unlock();
                });
                FcsUtils.parallelRun(
                        () -> {
                            onlineClampYminus.getController().goToSwitchOnDisabled();
                        }, () -> {
                            onlineClampXminus.getController().goToSwitchOnDisabled();
                        }, () -> {
                            onlineClampXplus.getController().goToSwitchOnDisabled();
                        }
                );
            } else if (isClosed()) {
                FCSLOG.info(name + " is already CLOSED. Nothing to do.");
            } else {
                throw new RejectedCommandException(name + " have to be LOCKED before being unlocked.");
            }
        }
    }

    /**
     * Brings the clamps to LOCKED from whichever of LOCKED, CLOSED or OPENED they are in, homing
     * first if needed. In any other state, such as travel or error, it returns without acting and
     * without throwing.
     */
    public void lockFilterAtOnline() {
        try ( FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("lockFilterAtOnline")) {
            if (isLocked()) {
                FCSLOG.info(name + " onlineClamps LOCKED : nothing to do");
            } else if (isClosed()) {
                lockClamps();
            } else if (isOpened()) {
                if (!isHomingDone()) {
                    homing();
                }
                closeClamps();
                lockClamps();
            }
        }
    }

    /**
     * isClosed is evaluated after the optional unlock, so clamps that were locked go on to the
     * open step in the same call. Without homing, homingLegacy runs instead of openClamps.
     */
    @Deprecated
    public void unlockAndOpenLegacy() {
        if (isLocked()) {
            unlockClamps();
        }
        if (isClosed()) {
            if (isHomingDone()) {
                openClamps();
            } else {
                homingLegacy();
            }
        }
    }

    /**
     * Same sequence as unlockAndOpenLegacy, but it opens with openClampsNoXBrakes or runs homing.
     */
    public void unlockAndOpen() {
        if (isLocked()) {
            unlockClamps();
        }
        if (isClosed()) {
            if (isHomingDone()) {
                openClampsNoXBrakes();
            } else {
                homing();
            }
        }
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the 3 onlineClamps hardware is ready.")
    public boolean myDevicesReady() {
        return onlineClampXminus.myDevicesReady() && onlineClampXplus.myDevicesReady() && onlineClampYminus.myDevicesReady();
    }

    /**
     * Each device gets one updateDeviceInfo attempt when it is not booted. The temperature
     * defaults to 20°C, so the compensation term becomes zero when the sensor is unavailable. Both
     * failures raise AC_SENSOR_ERROR warnings only if they are new. The method sets rawStrain and
     * normalizedStrain as side effects.
     */
    private short computeNormalizedStrain() {
        double temp = 20;
        if (!tempSensorsDevice2.isBooted()) {
            tempSensorsDevice2.updateDeviceInfo();
        }
        if (tempSensorsDevice2.isBooted()) {
            temp = tempSensorsDevice2.readChannel(1);
        } else {
            raiseWarningOnlyIfNew(FcsAlerts.AC_SENSOR_ERROR, " can't read temperature because tempSensorsDevice2 is not booted, temperature is supposed to be 20°C", name);
        }

        if (!onlineStrainGauge.isBooted()) {
            onlineStrainGauge.updateDeviceInfo();
        }
        if (onlineStrainGauge.isBooted()) {
            rawStrain = onlineStrainGauge.readStrain();
        } else {
            raiseWarningOnlyIfNew(FcsAlerts.AC_SENSOR_ERROR, " can't read strainGain because onlineStrainGauge is not booted", name);
        }

        // temperature compensation relative to 20°C
        normalizedStrain = (short) (rawStrain - strainGain * (temp - 20));
        FCSLOG.finer("temperature=" + temp + " / ONLINE read strain=" + rawStrain + " / normalized strain=" + normalizedStrain);
        return normalizedStrain;
    }

    /**
     * Takes a snapshot of the cached lockStatus and strain fields without reading any sensor. Only
     * the homing flag is queried live.
     */
    public StatusDataPublishedByAutochangerThreeClamps createStatusDataPublishedByThreeClamps() {
        StatusDataPublishedByAutochangerThreeClamps status = new StatusDataPublishedByAutochangerThreeClamps();
        status.setLockStatus(lockStatus);
        status.setOnlineClampStrain(normalizedStrain);
        status.setOnlineClampRawStrain(rawStrain);
        status.setHomingDone(isHomingDone());
        return status;
    }

    public void publishData() {
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, createStatusDataPublishedByThreeClamps()));
    }

    /**
     * Refreshes the autochanger's sensor state and then runs the sensor check, reporting under
     * AC_SENSOR_ERROR with this component's name. Every action command calls this before testing
     * the clamp state.
     */
    protected void updateStateAndCheckSensors() {
        autochanger.updateStateWithSensors();
        checkSensors(FcsAlerts.AC_SENSOR_ERROR, name);
    }

    /**
     * The clamps update first so that computeLockStatus sees fresh states. The strain is read and
     * published here, but the lock status comes from the clamp states alone.
     */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Update state from sensors values.")
    public void updateState() {
        try (FcsUtils.AutoTimed at = new FcsUtils.AutoTimed("updateState-ac3clamps")) {
            for (AutochangerOnlineClamp clamp : clampsList) {
                clamp.updateState();
            }
            normalizedStrain = computeNormalizedStrain();
            computeLockStatus();
            publishData();
        }
    }

    /**
     * Precedence: error, opened, closed, locked, travel. Because opened, closed and locked need
     * all three clamps to agree, a mix such as one opened and two closed, with none moving or in
     * error, ends as UNKNOWN.
     */
    private void computeLockStatus() {
        if (isInError()) {
            lockStatus = LockStatus.ERROR;
        } else if (isOpened()) {
            lockStatus = LockStatus.OPENED;
        } else if (isClosed()) {
            lockStatus = LockStatus.CLOSED;
        } else if (isLocked()) {
            lockStatus = LockStatus.LOCKED;
        } else if (isInTravel()) {
            lockStatus = LockStatus.INTRAVEL;
        } else {
            lockStatus = LockStatus.UNKNOWN;
        }
    }

    /**
     * Tests the bands from the top, and a value equal to a threshold falls into the band below it.
     * With the defaults, 1600 gives OPENED, 1572 gives CLOSED, 1484 gives LOCKED and 500 gives
     * ERROR. It also overwrites normalizedStrain.
     */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return a lock status computed from the normalizedStrain value")
    public LockStatus computeStrainGaugeLockStatus() {
        normalizedStrain = computeNormalizedStrain();
        FCSLOG.info(name + " ONLINE strain = " + normalizedStrain);
        if (normalizedStrain > maxClosedStrain) {
            return LockStatus.OPENED;
        } else if (normalizedStrain > maxLockedStrain) {
            return LockStatus.CLOSED;
        } else if (normalizedStrain > minLockedStrain) {
            return LockStatus.LOCKED;
        } else {
            return LockStatus.ERROR;
        }
    }

    /**
     * The strain is always read first, but the clamp states take precedence. The strain only
     * decides between LOCKED and CLOSED when every clamp reports closed. A strain reading of
     * OPENED or ERROR in that case is treated as INTRAVEL.
     */
    private void computeLockStatusFromStrain() {
        LockStatus strainLockStatus = computeStrainGaugeLockStatus();
        if (isInError()) {
            lockStatus = LockStatus.ERROR;
        } else if (isOpened()) {
            lockStatus = LockStatus.OPENED;
        } else if (isInTravel()) {
            lockStatus = LockStatus.INTRAVEL;
        } else {
            if (isClosed()) {
                if (strainLockStatus == LockStatus.LOCKED) {
                    lockStatus = LockStatus.LOCKED;
                } else if (strainLockStatus == LockStatus.CLOSED) {
                    lockStatus = LockStatus.CLOSED;
                } else if (strainLockStatus == LockStatus.OPENED || strainLockStatus == LockStatus.ERROR) {
                    lockStatus = LockStatus.INTRAVEL;
                } else {
                    lockStatus = LockStatus.ERROR;
                }
            } else {
                lockStatus = LockStatus.UNKNOWN;
            }
        }
    }

    /**
     * Reruns this component's startup checks and then each clamp's postStart, in clampsList order.
     */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Initialize autochanger online clamps hardware after initialization. "
            + "To be executed if during boot process some hardware is missing.")
    public void initializeHardware() {
        postStart();

        for (AutochangerOnlineClamp clamp : clampsList) {
            clamp.postStart();
        }
    }

    /**
     * Only the temperature device gates the strain-based initialization. An SDO read error becomes
     * a CAN_BUS_READING_ERROR warning and leaves lockStatusInitialized false.
     */
    @Override
    public void postStart() {
        FCSLOG.fine(() -> name + " BEGIN postStart.");
        if (onlineStrainGauge.isBooted()) {
            onlineStrainGauge.initializeAndCheckHardware();
        } else {
            onlineStrainGauge.raiseAlarmIfMissing();
        }

        if (tempSensorsDevice2.isBooted()) {
            try {
                computeLockStatusFromStrain();
                lockStatusInitialized = true;
                publishData();
            } catch (SDORequestException ex) {
                raiseWarning(FcsAlerts.CAN_BUS_READING_ERROR, "could not computeLockStatusFromStrain ", name, ex);
            }
        } else {
            tempSensorsDevice2.raiseWarningIfMissing();
        }

        // updateState recomputes lockStatus from the clamp states alone, replacing the
        // strain-based value that was published just before.
        updateState();
        // Startup expects every clamp to be OPENED or LOCKED. One CLOSED clamp raises the alarm,
        // with each clamp's status, position, close target and the strain attached.
        if (isAnyClosed()) {
            StringBuilder debug = new StringBuilder("Debug info:\n");
            for (AutochangerOnlineClamp clamp : clampsList) {
                debug.append(clamp.getName() + "'s lockStatus=" + clamp.getLockStatus().name() + ", ");
                debug.append("position=" + clamp.getController().getPosition() + ", ");
                debug.append("targetPositionToClose=" + clamp.getTargetPositionToClose() + ",\n");
            }
            debug.append("normalizedStrain=" + normalizedStrain + ".\n");
            String msg = "Autochanger Online Clamps are in an unexpected state at startup:\n"
                    + "They should all be OPENED or LOCKED at startup but at least one has been found CLOSED.\n"
                    + "Since there is no lock sensor for these clamps, this state needs to be reviewed by an expert."
                    + "You should contact a FES expert with the debug information below to confirm the state"
                    + " of the Autochanger Online Clamps, and decide what to do next.\n"
                    + debug.toString();
            raiseAlarm(FcsAlerts.AC_ONLINE_CLAMPS_CLOSED_AT_STARTUP, msg);
        }
        FCSLOG.fine(() -> name + " END postStart.");
    }

}
