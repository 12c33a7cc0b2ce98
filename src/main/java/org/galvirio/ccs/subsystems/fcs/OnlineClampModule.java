/*
 * Drives the online filter clamp by putting a CanOpenEPOS24 controller into current mode and
 * writing either a lock or an unlock current, each preceded by its own parameter set. The
 * constructor stores the currents and parameter maps, and initModule looks up the controller and
 * the Pluto gateway by component name, so initModule has to run before startAction is called.
 * Hardware readiness is delegated to the component named "main". The lock status starts as UNKNOWN
 * on each initialisation.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.Map;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.MobileItemAction;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposMode;
import org.galvirio.ccs.subsystems.fcs.common.MobileItemModule;
import org.galvirio.ccs.subsystems.fcs.common.PlutoGatewayInterface;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOS24;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenPlutoGateway;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

/**
 * Module to control the online filter clamp.
 *
  */
public class OnlineClampModule extends MobileItemModule {

    // HARDWARE MODULES
    CanOpenEPOS24 onlineClampController;

    // PRIVATE DATA MEMBERS

    Map<String, Integer> paramsForCurrentToLock;
    /**
     * Parameter sets written to the controller just before the matching current: the lock map goes
     * with currentToLock and the unlock map with currentToUnlock.
     */
    Map<String, Integer> paramsForCurrentToUnlock;

    /**
     * Current to lock
     */
    int currentToLock;
     /** Current to unlock
     */
    int currentToUnlock;
    /**
     * Current to clamp
     */
    int currentToClamp;

    /**
     * Pluto gateway
     */
    PlutoGatewayInterface plutoGateway;

    /**
     * Lock status
     */
    LockStatus lockStatus;

    /**
     * Leaves every current at 0 and both parameter maps null; only the other constructor sets
     * them.
     */
    public OnlineClampModule(String moduleName, int aTickMillis) {
        super(moduleName, aTickMillis);
    }

    /**
     * Keeps references to the given maps rather than copies, so later changes to those maps show
     * up in the next startAction.
     */
    public OnlineClampModule(String moduleName, int aTickMillis, int currentToLock, int currentToUnlock, int currentToClamp, Map<String, Integer> paramsForCurrentToLock, Map<String, Integer> paramsForCurrentToUnlock) {
        super(moduleName, aTickMillis);
        this.paramsForCurrentToLock = paramsForCurrentToLock;
        this.paramsForCurrentToUnlock = paramsForCurrentToUnlock;
        this.currentToLock = currentToLock;
        this.currentToUnlock = currentToUnlock;
        this.currentToClamp = currentToClamp;
    }

    @Override
    public void initModule() {
        // The parent's initialisation runs first, then the hardware components are fetched; each
        // result is cast, so a component of another type registered under that name raises
        // ClassCastException here.
        super.initModule();
        plutoGateway = (CanOpenPlutoGateway) getComponentByName("plutoGateway");
        onlineClampController = (CanOpenEPOS24) getComponentByName("onlineClampController");
        lockStatus = LockStatus.UNKNOWN;
    }

    /**
     * true if hardware is connected and ready
     *
     * @return
     */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Returns true if hardware is connected and ready.")
    public boolean isHardwareReady() {
        // The cast raises ClassCastException if the component named "main" is not a MainModule.
        return ((MainModule) (getComponentByName("main"))).isHardwareReady();
    }

    ////////////////   inherited from MobileItem   ///////////////////
    /**
     * Return true is the command triggered is completed
     *
     * @param action
     * @return
     */
    @Override
    public boolean isActionCompleted(MobileItemAction action) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Update online clamp state with sensors before checking if action is completed.
     * @throws java.lang.Exception
     */
    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Start action
     *
     * @param action
     * @throws BadCommandException
     * @throws ErrorInCommandExecutionException
     * @throws FcsHardwareException
     */
    @Override
    public void startAction(MobileItemAction action) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException {
        // Both branches keep the same order: enable the drive, switch it to current mode, load the
        // parameter set, then write the target current, so the current is only sent once the mode
        // and parameters have been written.
        switch (action) {
            case UNLOCK_ONLINECLAMP:
                onlineClampController.enable();
                onlineClampController.changeMode(EposMode.CURRENT);
                onlineClampController.writeParameters(paramsForCurrentToUnlock);
                onlineClampController.writeCurrent(currentToUnlock);
                break;
            case LOCK_ONLINECLAMP:
                onlineClampController.enable();
                onlineClampController.changeMode(EposMode.CURRENT);
                onlineClampController.writeParameters(paramsForCurrentToLock);
                onlineClampController.writeCurrent(currentToLock);
                break;
            // Any other action, such as OPEN or CLOSE, returns without touching the controller and
            // without raising an error.
            default:
                break;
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
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
