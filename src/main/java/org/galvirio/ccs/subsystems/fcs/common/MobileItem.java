package org.galvirio.ccs.subsystems.fcs.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.framework.Signal;
import org.galvirio.ccs.framework.SignalHandler;
import org.galvirio.ccs.framework.TreeWalkerDiag;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FcsAlert;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.MobileItemAction;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * A part of the filter changer that moves. An action is started ({@link #startAction}), then
 * the sensors are read until the action is completed ({@link #isActionCompleted}), the timeout
 * is reached or a halt or stop signal comes; then the action is ended or aborted. The duration of
 * the actions registered is published, and their counts kept.
 */
public abstract class MobileItem implements HasLifecycle, SignalHandler {

    protected static final org.galvirio.ccs.utilities.logging.Logger FCSLOG = FCSCst.FCSLOG;

    /** How often the sensors are read during an action, in ms. */
    private static final long ACTION_PERIOD = 50;

    @LookupName
    protected String name;

    @LookupPath
    protected String path;

    @LookupField(strategy = LookupField.Strategy.TOP)
    protected Subsystem subs;

    /** The agent, as the single-filter test's items name it. */
    @LookupField(strategy = LookupField.Strategy.TOP)
    protected Subsystem s;

    /** Guards the state that an item updates from its sensors. */
    protected final ReentrantLock lock = new ReentrantLock();

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected DataProviderDictionaryService dataProviderDictionaryService;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService mobileItemAlertService;

    /** Runs the periodic work of an action, such as current ramps. */
    protected final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "fcs-mobile-item");
        t.setDaemon(true);
        return t;
    });

    protected volatile MobileItemAction currentAction;

    /** The counts of the actions that have one, each incremented at the end of a run. */
    protected Map<MobileItemAction, PersistentCounter> movementCounter = new ConcurrentHashMap<>();

    private final AtomicBoolean haltRequired = new AtomicBoolean(false);
    private final Map<MobileItemAction, Boolean> timedActions = new ConcurrentHashMap<>();

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Subsystem getSubsystem() {
        return subs;
    }

    public AlertService getAlertService() {
        return mobileItemAlertService;
    }

    /** Set when a halt or stop is asked; the action running then ends. */
    public AtomicBoolean getHaltRequired() {
        return haltRequired;
    }

    /** Whether an action runs. */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if an action is running.")
    public boolean isMoving() {
        return currentAction != null;
    }

    /** Has the duration of this action published at its end. */
    protected void registerActionDuration(MobileItemAction action) {
        timedActions.put(action, Boolean.TRUE);
    }

    /** Whether the devices this item needs are ready. */
    public abstract boolean myDevicesReady();

    /** Refuses an action while the devices are not ready. */
    public void checkReadyForAction() {
        if (!myDevicesReady()) {
            throw new RejectedCommandException(name + " hardware is not ready: action refused.");
        }
    }

    public abstract void startAction(MobileItemAction action);

    public abstract boolean isActionCompleted(MobileItemAction action);

    public abstract void updateStateWithSensorsToCheckIfActionIsCompleted();

    public abstract void abortAction(MobileItemAction action, long delay);

    /** Called once an action is completed; nothing by default. */
    public void endAction(MobileItemAction action) {
    }

    public abstract void quickStopAction(MobileItemAction action, long delay);

    public abstract void publishData();

    /**
     * Runs an action until it is completed.
     *
     * @param timeout how long the action may last, in ms
     * @throws FailedCommandException when the timeout comes first or a halt is asked
     */
    public void executeAction(MobileItemAction action, long timeout) {
        haltRequired.set(false);
        currentAction = action;
        long begin = System.currentTimeMillis();
        try {
            startAction(action);
            while (true) {
                updateStateWithSensorsToCheckIfActionIsCompleted();
                if (isActionCompleted(action)) {
                    break;
                }
                if (haltRequired.get()) {
                    abortAction(action, 0);
                    throw new FailedCommandException(name + ": " + action + " stopped by a halt.");
                }
                if (System.currentTimeMillis() - begin > timeout) {
                    abortAction(action, 0);
                    throw new FailedCommandException(name + ": " + action + " not completed within " + timeout + " ms.");
                }
                FcsUtils.sleep(ACTION_PERIOD, name);
            }
            endAction(action);
            PersistentCounter counter = movementCounter.get(action);
            if (counter != null) {
                counter.increment();
            }
        } finally {
            currentAction = null;
            if (timedActions.containsKey(action)) {
                subs.publishSubsystemDataOnStatusBus(new KeyValueData(path + "/" + action.name() + "_duration",
                        System.currentTimeMillis() - begin));
            }
        }
    }

    /** A halt or a stop ends the action running. */
    @Override
    public TreeWalkerDiag signal(Signal signal) {
        MobileItemAction action = currentAction;
        if (action != null) {
            haltRequired.set(true);
            try {
                quickStopAction(action, 0);
            } catch (RuntimeException ex) {
                FCSLOG.log(Level.WARNING, name + " could not stop " + action, ex);
            }
        }
        return TreeWalkerDiag.GO;
    }

    private void raise(FcsAlert alert, AlertState state, String cause, String deviceName) {
        getAlertService().raiseAlert(deviceName == null ? alert.getAlert() : alert.getAlert(deviceName), state, cause);
        FCSLOG.log(state == AlertState.ALARM ? Level.SEVERE : Level.WARNING, name + ": " + cause);
    }

    public void raiseAlarm(FcsAlert alert, String cause) {
        raise(alert, AlertState.ALARM, cause, null);
    }

    public void raiseAlarm(FcsAlert alert, String cause, String deviceName) {
        raise(alert, AlertState.ALARM, cause, deviceName);
    }

    public void raiseAlarm(FcsAlert alert, String cause, String deviceName, Exception ex) {
        raise(alert, AlertState.ALARM, cause + " due to " + ex, deviceName);
    }

    public void raiseWarning(FcsAlert alert, String cause, String deviceName) {
        raise(alert, AlertState.WARNING, cause, deviceName);
    }

    public void raiseWarning(FcsAlert alert, String cause, String deviceName, Exception ex) {
        raise(alert, AlertState.WARNING, cause + " due to " + ex, deviceName);
    }

    @Override
    public void shutdown() {
        scheduler.shutdownNow();
    }

}
