package org.galvirio.ccs.subsystems.fcs.common;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.framework.Configurable.Environment;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.TreeWalkerDiag;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.MobileItemAction;
import org.galvirio.ccs.subsystems.fcs.MainModule;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A part of the filter changer that moves, as a module of the mid generation (the twin of
 * {@link MobileItem}): an action is started ({@link #startAction}), then the sensors are read
 * until it is completed ({@link #isActionCompleted}), a halt is asked or its timeout comes, when
 * it is aborted; {@link #postAction} ends it. The hardware is checked once the agent runs
 * ({@link #checkHardware}).
 */
public abstract class MobileItemModule extends Module {

    private static final long serialVersionUID = 1L;

    protected static final Logger FCSLOG = FCSCst.FCSLOG;
    protected static final Logger fcslog = FCSCst.FCSLOG;

    /** How often the sensors are read during an action, in ms. */
    private static final long ACTION_PERIOD = 50;

    /** Guards the state that the item updates from its sensors. */
    protected final transient ReentrantLock lock = new ReentrantLock();

    /** The item's place in its agent's tree, set once the agent initializes it. */
    protected transient Environment environment;

    private final AtomicBoolean haltRequired = new AtomicBoolean(false);
    private volatile MobileItemAction currentAction;

    public MobileItemModule() {
    }

    public MobileItemModule(String moduleName, int aTickMillis) {
        super(moduleName, aTickMillis);
    }

    @Override
    public void init() {
        environment = getEnvironment();
        super.init();
    }

    /** The hardware is checked once the agent runs; a failure is logged. */
    @Override
    public void postStart() {
        try {
            checkHardware();
        } catch (RuntimeException ex) {
            FCSLOG.warning(getName() + ": hardware check failed", ex);
        }
    }

    /** Checks and initializes the item's hardware; nothing by default. */
    public TreeWalkerDiag checkHardware() throws HardwareException {
        return TreeWalkerDiag.GO;
    }

    public ComponentLookup getComponentLookup() {
        return getSubsystem().getComponentLookup();
    }

    public AlertService getAlertService() {
        return getSubsystem().getAlertService();
    }

    /** Set when a halt is asked; the action running then ends. */
    public AtomicBoolean getHaltRequired() {
        return haltRequired;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if an action is running.")
    public boolean isMoving() {
        return currentAction != null;
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Stop the action running.")
    public void halt() {
        haltRequired.set(true);
    }

    /** Whether the CANopen devices of the agent answer: its main module says. */
    public boolean isCANDevicesReady() {
        Object main = getComponentByName("main");
        return main instanceof MainModule && ((MainModule) main).isHardwareReady();
    }

    public boolean isHardwareReady() {
        return isCANDevicesReady();
    }

    public boolean myDevicesReady() {
        return isHardwareReady();
    }

    /** Takes the fault state that a controller of this item notifies. */
    public void updateControllerInFault(String controllerName, ValueUpdate update) {
        if (update.getValue() instanceof Boolean) {
            FCSLOG.info(getName() + ": " + controllerName + " in fault: " + update.getValue());
            setControllerInFault((Boolean) update.getValue());
        }
    }

    public void setControllerInFault(boolean controllerInFault) {
    }

    /** What the item publishes; nothing by default. */
    public void publishData() {
    }

    public abstract boolean isActionCompleted(MobileItemAction action);

    public abstract void updateStateWithSensorsToCheckIfActionIsCompleted() throws Exception;

    public abstract void startAction(MobileItemAction action) throws Exception;

    public abstract void postAction(MobileItemAction action) throws Exception;

    /** Stops an action; nothing by default. */
    public void stopAction(MobileItemAction action, long delay) throws Exception {
    }

    /** Aborts an action that fails: stops it. */
    public void abortAction(MobileItemAction action, long delay) throws Exception {
        stopAction(action, delay);
    }

    public void quickStopAction(MobileItemAction action, long delay) throws Exception {
        abortAction(action, delay);
    }

    /**
     * Runs an action until it is completed, then ends it.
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
                if (haltRequired.get() || System.currentTimeMillis() - begin > timeout) {
                    abortAction(action, 0);
                    throw new FailedCommandException(getName() + ": " + action
                            + (haltRequired.get() ? " stopped by a halt." : " not completed within " + timeout + " ms."));
                }
                FcsUtils.sleep(ACTION_PERIOD, getName());
            }
            postAction(action);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new FcsHardwareException(getName() + ": " + action + " failed", ex);
        } finally {
            currentAction = null;
        }
    }
}
