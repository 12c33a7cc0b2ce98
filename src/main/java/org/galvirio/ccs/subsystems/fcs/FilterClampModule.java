/*
 * Base for the two filter clamps. Each clamp reads a 12-bit filter presence sensor and classifies
 * the value against three thresholds, valueA, valueB and valueC. It then combines that presence
 * with the subclass's isLocked into one FilterClampState. tick refreshes this state and notifies
 * observers with a StatusDataPublishedByClamp snapshot. release and unlock switch an actuator,
 * then poll the refreshed state until it changes. The update, tick and engagement checks are
 * synchronized on the clamp, while the polling commands hold no lock between updates, so ticks can
 * run during a command.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.Actuator;
import org.galvirio.ccs.subsystems.fcs.common.FilterClamp;
import org.galvirio.ccs.subsystems.fcs.common.FilterClampState;
import org.galvirio.ccs.subsystems.fcs.common.FilterPresenceStateOnClamp;
import org.galvirio.ccs.subsystems.fcs.common.Sensor12bits;
import org.galvirio.ccs.subsystems.fcs.errors.SensorValueOutOfRangeException;

/**
 * Parent class for the X+ and X-clamps.
 * 
 */
public abstract class FilterClampModule extends Module implements FilterClamp
{
 
    /**
     * The thresholds are assumed to be ordered valueA ≤ valueB ≤ valueC, which is what gives the
     * bands in updateStateWithSensors their meaning.
     */
    private int valueA;
    private int valueB;
    private int valueC;
    private Sensor12bits filterPresenceSensor;
    /**
     * Volatile so other threads can see, without taking the clamp lock, whether an update is in
     * progress.
     */
    private volatile boolean updateCompleted = true;
    protected FilterClampState state;
    protected FilterPresenceStateOnClamp filterPresence;
    public String publishedByClampOutputName = "publishedByClamp";
    public StatusDataPublishedByClamp publishedByClamp;

    public void setValueA(int value)
    {
        valueA = value;
    }
    
    public void setValueB(int value)
    {
        valueB = value;
    }

    public void setValueC(int value)
    {
        valueC = value;
    }

    public FilterClampState getState()
    {
        return this.state;
    }
    
    public void setState(FilterClampState state)
    {
        this.state = state;
    }

    protected boolean isUpdateCompleted()
    {
        return updateCompleted;
    }

    protected void setUpdateCompleted(boolean updateCompleted)
    {
        this.updateCompleted = updateCompleted;
    }

    public int getValueA()
    {
        return valueA;
    }
    
    public int getValueB()
    {
        return valueB;
    }

    public int getValueC()
    {
        return valueC;
    }

    public Sensor12bits getFilterPresenceSensor()
    {
        return (filterPresenceSensor);
    }

    public void setFilterPresenceSensor(Sensor12bits filterPresenceSensor)
    {
        this.filterPresenceSensor = filterPresenceSensor;
    }
    /**
     * Tests if filter is engaged by clamp.
     * @return a boolean, true if filter is engaged false otherwise
     */
    public synchronized boolean isFilterEngaged()
    {
        // filterPresence is null until initModule sets it, so calling this earlier throws a
        // NullPointerException.
        if (filterPresence.equals(FilterPresenceStateOnClamp.ENGAGED))
            return true;
        else 
            return false;
    }
    
    /**
     * The clamp's temperature, read by the clamps that have a thermometer.
     */
    public double readTemperature()
    {
        throw new UnsupportedOperationException(getName() + " has no thermometer.");
    }

    /**
     * Unlocks the clamp by itself, as the simulated clamps do; the others are unlocked by their
     * actuator (see unlock(Actuator)).
     */
    public String unlock()
        throws BadCommandException, ErrorInCommandExecutionException
    {
        throw new UnsupportedOperationException(getName() + " is unlocked by its actuator.");
    }

    /*
     * Tests if filter is locked.
     * @return a boolean, true if filter is locked false otherwise.
     */
    abstract public boolean isLocked();
    
    /**
     * Updates filter presence state and the clamp state.
     */
    public synchronized void updateStateWithSensors()
    {
        // Marked false for the whole refresh and set back to true at its end, so readers know the
        // derived state may be half-updated.
        setUpdateCompleted(false);
        filterPresenceSensor.updateValue();
        // Bands checked from the top down. With valueA=100, valueB=1000 and valueC=3000, a reading
        // of 3500 gives NOFILTER, 2000 gives UNKNOWN and 500 gives ENGAGED.
        if (filterPresenceSensor.getValue() >= getValueC())
        {
            filterPresence = FilterPresenceStateOnClamp.NOFILTER;
        }
        else 
        {
            if (filterPresenceSensor.getValue() >= getValueB())
            {
                filterPresence = FilterPresenceStateOnClamp.UNKNOWN;
            }
            else 
            {
                if (filterPresenceSensor.getValue() >= getValueA())
                {
                    filterPresence = FilterPresenceStateOnClamp.ENGAGED;
                }
                else 
                {
                    // A reading below valueA, for example 50 in the example above, is logged as
                    // SEVERE and leaves filterPresence at its previous value.
                    try
                       {throw new SensorValueOutOfRangeException(filterPresenceSensor, filterPresenceSensor.getValue());}
                    catch (SensorValueOutOfRangeException ex)
                       {Logger.getLogger(FilterClampModule.class.getName()).log(Level.SEVERE, "should not append", ex);}
                }
            }
        }
        // The state is a two-by-two table: engaged or not, times locked or not; for example,
        // engaged and not locked gives UNCLAMPEDONFILTER.
        if (filterPresence.equals(FilterPresenceStateOnClamp.ENGAGED))
        {
            if (isLocked()) 
                state = FilterClampState.CLAMPEDONFILTER;
            else
                state = FilterClampState.UNCLAMPEDONFILTER;
        }
        else 
        {
            if (isLocked()) 
                state = FilterClampState.READYTOCLAMP;
            else
            state = FilterClampState.UNCLAMPEDEMPTY;
        }
        setUpdateCompleted(true);
    }

    public synchronized void tick()
    {
        updateStateWithSensors();
        log.debug(this.getName() + " : filterPresence =" + filterPresence.toString());
        
        // The snapshot is updated from the fresh state, and setChanged is required before
        // java.util.Observable delivers notifyObservers to observers.
        publishedByClamp.update(this);
        setChanged();
        this.notifyObservers(new ValueUpdate(this, publishedByClampOutputName, publishedByClamp));
    } 
  
    @Override
    public void initModule()
    {
        // Creates the published snapshot that tick and getStatusData write into; they fail with a
        // NullPointerException if this has not run.
        initPublishedData();
        filterPresence = FilterPresenceStateOnClamp.UNKNOWN;
    }

    public void initPublishedData()
    {
        publishedByClamp = new StatusDataPublishedByClamp();
    }
    
    @Override
    public StatusDataPublishedByClamp getStatusData()
    {
        publishedByClamp.update(this);
        return(publishedByClamp);
    }

    public String release(Actuator actuator) 
        throws BadCommandException, ErrorInCommandExecutionException
    {
        // Refreshes first so the precondition is checked against current sensors rather than the
        // last tick.
        updateStateWithSensors();
        
        if (!state.equals(FilterClampState.UNCLAMPEDEMPTY))
        {
            throw new BadCommandException("Can't release a clamp if isn't unclamped and empty.");
        }
        // Switching the actuator off starts the release; the loop below waits for the sensors to
        // show the effect.
        actuator.off();

        // Polls every tickMillis until the state leaves UNCLAMPEDEMPTY; there is no deadline here,
        // unlike in unlock.
        while (state.equals(FilterClampState.UNCLAMPEDEMPTY))
        {
            try
              { Thread.sleep(tickMillis);
                updateStateWithSensors(); }
            catch (InterruptedException ex)
              { Logger.getLogger(FilterClampModule.class.getName()).log(Level.SEVERE, null, ex);
                // Restores the interrupt flag and stops polling; the state is then still
                // UNCLAMPEDEMPTY, so the command fails below.
                Thread.currentThread().interrupt();
                break; }
        }
        // Only READYTOCLAMP counts as released; any other state reached from UNCLAMPEDEMPTY is an
        // error.
        if (state.equals(FilterClampState.READYTOCLAMP))
            return (this.getName() + " is released");
        else
            throw new ErrorInCommandExecutionException(this.getName() + ": Could not release clamp." );
    }
  
    /**
     * Requires CLAMPEDONFILTER. Polls every tickMillis while it lasts, for at most UNLOCK_TIMEOUT;
     * only UNCLAMPEDONFILTER counts as success.
     */
    public String unlock(Actuator actuator)
        throws BadCommandException, ErrorInCommandExecutionException
    {
        log.debug(this.getName() + "State1 = "+(state.toString()));
        updateStateWithSensors();
        
        if (!(state.equals(FilterClampState.CLAMPEDONFILTER)))
        {
            throw new BadCommandException("Can't unlock a clamp if isn't clamped on filter.");
        }
        // Switching the actuator on starts the unlock; the deadline is measured from this point.
        actuator.on();

        long end = System.currentTimeMillis() + UNLOCK_TIMEOUT;
        while (state.equals(FilterClampState.CLAMPEDONFILTER) && System.currentTimeMillis() < end)
        {
            try
                { Thread.sleep(tickMillis);
                  updateStateWithSensors(); }
            catch (InterruptedException ex)
                { Logger.getLogger(FilterClampModule.class.getName()).log(Level.SEVERE, null, ex);
                  // The interrupt flag is restored so callers can still see it; the state check
                  // below then decides the result.
                  Thread.currentThread().interrupt();
                  break; }
        }
        log.debug(this.getName() + "State2 = "+ (state.toString()));
        
        // Leaving CLAMPEDONFILTER for any state other than UNCLAMPEDONFILTER, or timing out, ends
        // in the error.
        if (state.equals(FilterClampState.UNCLAMPEDONFILTER))
            return (this.getName() + " is unlocked");
        else
            throw new ErrorInCommandExecutionException(this.getName() + ": Could not unlock clamp." );
    }
}
