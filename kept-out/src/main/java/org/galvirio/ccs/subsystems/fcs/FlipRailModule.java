package org.galvirio.ccs.subsystems.fcs;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.Actuator;
import org.galvirio.ccs.subsystems.fcs.common.FlipRail;
import org.galvirio.ccs.subsystems.fcs.common.FlipRailState;

/**
 * The flip rail module controls the flip rail open/close commands
 *  : based on an actuator signal opening and closing the flip rail
 *      
 */
public class FlipRailModule extends Module implements FlipRail {

    private static final long serialVersionUID = 5211766913111710943L;
    /**
     * Reported by getState() and published by tick(). Only setState() and the open, close and init
     * sequences change it.
     */
    FlipRailState state;
    /**
     * Must be set through setActuator() before open() or close() is called. on() closes the rail
     * and off() opens it.
     */
    Actuator actuator;


    String stateOutputName =  "Flip Rail State";

    /**
     * Lowest autochanger trucks position at which open() is allowed. The comparison is strict, so
     * 29.9 is refused and 30 is accepted.
     */
    private double trucksPositionMin = 30;

    /**
     * the close command allow to close the Flip Rail
     */
    @Override
    public synchronized String close() throws ErrorInCommandExecutionException {
        log.info(getName()+": closing ");
        try {
            actuator.on();
        } catch (BadCommandException ex) {
            Logger.getLogger(FlipRailModule.class.getName()).log(Level.SEVERE, null, ex);
            throw new ErrorInCommandExecutionException("Error in execution of command close for " + getName());
        }
        setState(FlipRailState.CLOSED);
        if (!state.equals(FlipRailState.CLOSED)) {
            throw new ErrorInCommandExecutionException("Error in execution of command close for " + getName());
        }
        sendToReply(new CommandReply("Fliprail is closed", CommandReply.CommandStatus.OK));
        return getName() + " closed";
    }
    
     /**
     * the open command allow to open the Flip Rail 
     * 
     */
    @Override
    public synchronized String open() throws ErrorInCommandExecutionException, BadCommandException {
        // This check runs before the actuator moves, so a refused open leaves the rail and its
        // state as they were.
        if( getAutochangerTrucksPosition() <  trucksPositionMin ) { // trucks position min set to 30
            throw new BadCommandException(getName()+": unable to open because autochanger truck is on the way.");
        }
        
        log.info(getName()+": opening ");
        // A BadCommandException from off() propagates before the state changes.
        actuator.off();
        setState(FlipRailState.OPEN);
        if (!state.equals(FlipRailState.OPEN)) {
            throw new ErrorInCommandExecutionException("Error in execution of command open for " + getName());
        }
        sendToReply(new CommandReply("Fliprail is open", CommandReply.CommandStatus.OK));
        return getName() + " open";
    }

    @Override
    public void goHome() {
      // no gohome position for the rail
    }

  /**
     * Initialisation of the Flip Rail Module 
     *
     */
    @Override
    public void initModule() {
        log.info("[FlipRailModule] Initializing the Flip Rail  module ");

        try {
            //open sequence
            goHome();
            // The state is set to OPEN without driving the actuator, since goHome() does nothing.
            setState(FlipRailState.OPEN);
        } catch (RuntimeException e) {
            log.fatal("[Flip RAil Module] ERROR: " + name + " Initialization failed for Flip Rail module : " + e.getMessage());
            // The exception is rethrown after logging, so the caller still sees the initialization
            // fail.
            throw e;
        }
    }

    /**
     * the tick command allow to update the monitoring status of the module
     *
     */
    public void tick() {
        try {
            // Observers are notified only after setChanged().
            setChanged();
            notifyObservers(new ValueUpdate(this, stateOutputName, getState()));
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * the stop command returns a message that the flip rail module is stopped
     *
     */
    public String stop() {
        return getName() + ": stopped";
    }
    
    private double getAutochangerTrucksPosition() {
        // A module named "autochanger" must be an AutoChangerModule, otherwise this cast throws
        // ClassCastException.
        AutoChangerModule autochanger = (AutoChangerModule) getModule("autochanger");
        return autochanger.getTrucksPosition();
    }

    /**
     * Monitor the FlipRail state
     *
     */
    @Override
   public FlipRailState getState() {
        return state;
    }

    /**
     * This only records the state and never drives the actuator.
     */
    public void setState(FlipRailState state) {
        this.state = state;
    }

    public Actuator getActuator() {
        return actuator;
    }

    public void setActuator(Actuator actuator) {
        this.actuator = actuator;
    }
   
}
