/*
 * Drives the flip rail with a single actuator: close switches it on and open switches it off. The
 * FlipRailState is assigned directly by each command rather than read from sensors. Opening is
 * refused while the autochanger trucks are below trucksPositionMin, and their position is read by
 * looking up the autochanger module on each call. Each successful command sends an OK CommandReply
 * and returns a text result. Each tick notifies observers with the current state under
 * stateOutputName.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.Actuator;
import org.galvirio.ccs.subsystems.fcs.common.FlipRail;
import org.galvirio.ccs.subsystems.fcs.common.FlipRailState;

/**
 * Flip Rail module class.
 */

public class FlipRailModule extends Module implements FlipRail 
{
    
    private static final long serialVersionUID = 5211766913111710943L;
    /**
     * Null until initModule sets it to OPEN.
     */
    FlipRailState state;
    /**
     * Injected through setActuator; it must be set before open or close, which dereference it.
     */
    Actuator actuator;
       
    String stateOutputName = "Flip Rail State";
    /**
     * Minimum truck position for opening; the test is strict, so a position of 29.9 is refused
     * while 30.0 is accepted.
     */
    private double trucksPositionMin = 30.0;
    
    public FlipRailModule()
        {}
    
    @Override
    public synchronized String close()
        throws ErrorInCommandExecutionException
    {
        log.info(getName() + ": closing ");
        // Switching the actuator on closes the rail; open uses off.
        actuator.on(); 
        setState(FlipRailState.CLOSED);
        
        if (!state.equals(FlipRailState.CLOSED)) {
            throw new ErrorInCommandExecutionException("Error in execution of command close for "+getName());
        }
       
        // The reply is sent before the method returns its own result string.
        sendToReply(new CommandReply("Fliprail is closed", CommandReply.CommandStatus.OK));
        return (this.getName() + " closed");
    }
    
    @Override
    public synchronized String open()
        throws ErrorInCommandExecutionException, BadCommandException
    {  
        // the fliprail refuses to open while the autochanger trucks are below trucksPositionMin
        if (getAutochangerTrucksPosition() < trucksPositionMin)
        {
            // Refused before the actuator is touched, so the rail and its state stay as they were.
            throw new BadCommandException(this.getName() + ": unable to open because autochanger truck is on the way.");
        }
        log.info(this.getName() + ": opening ");
        actuator.off();
        setState(FlipRailState.OPEN);
        
        if (!state.equals(FlipRailState.OPEN))
        {
            throw new ErrorInCommandExecutionException("Error in execution of command open for "+getName());
        }
        sendToReply(new CommandReply("Fliprail is open", CommandReply.CommandStatus.OK));
        return(this.getName() + " open");
    }
    
    public void goHome() 
    {  
    }

    @Override
    public void initModule()
    {
        log.info("[FlipRailModule] Initializing the Flip Rail  module ");
        try
        {
            goHome();
            // the fliprail is considered open at initialisation
            this.setState(FlipRailState.OPEN);
        }        
        catch (RuntimeException e) 
        {
            // Rethrown after logging so the framework sees the module fail to initialise.
            log.fatal("[Flip RAil Module] ERROR: " + this.name + " Initialization failed for Flip Rail module : " + e.getMessage());
            throw e;
        }
    }
    
    @Override
    public void tick()
    {
        try 
        {  
            // setChanged is required for java.util.Observable to deliver the notification; any
            // exception raised during notification is logged instead of leaving tick.
            setChanged();
            this.notifyObservers(new ValueUpdate(this, this.stateOutputName, getState()));
        } 
        catch (Exception e) 
            {log.error(e);}    
    }
   
    public String stopMotion()
    {
        return(this.getName() + ": stopped");
    }
    
    /* ********************************************************************************
     * Returns autochanger trucks position to the fliprail module for fliprail opening *
     * ******************************************************************************* */
    private double getAutochangerTrucksPosition()
    {
        // Looked up on every call; a module registered as "autochanger" with another type fails
        // with ClassCastException.
        AutoChangerModule autochanger  = (AutoChangerModule) this.getModule("autochanger");
        return (autochanger.getTrucksPosition());
    }
    
    public FlipRailState getState()
    {
        return (state);
    }
    
    public void setState(FlipRailState state)
    {
        this.state = state;
    }
        
    public Actuator getActuator()
    {
        return actuator;
    }

    public void setActuator(Actuator actuator)
    {
        this.actuator = actuator;
    }

    }
