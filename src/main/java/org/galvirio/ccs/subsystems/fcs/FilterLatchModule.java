/*
 * A filter latch driven by a single actuator and watched by lock, unlock and filter presence
 * sensors. The latch counts as locked or unlocked when the matching sensor reads exactly 1, and as
 * in error when both read 1. unlock switches the actuator on and lock switches it off. Each then
 * refreshes the sensors every tickMillis until the starting condition clears, and succeeds only if
 * it cleared with no sensor disagreement.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.Actuator;
import org.galvirio.ccs.subsystems.fcs.common.Latch;
import org.galvirio.ccs.subsystems.fcs.common.Sensor;

public class FilterLatchModule extends Module implements Latch
{

    public FilterLatchModule()
        {}

    Actuator actuator;
    Sensor presenceFilterSensor;
    Sensor lockSensor;
    Sensor unlockSensor;
    
    @Override
    public boolean isInError()
    {
        // Reads the values from the last refresh; it does not update the sensors.
        if (isLocked() && isUnlocked())
            return(true);
        else
            return(false);
    }

    @Override
    public String unlock()
	throws BadCommandException, ErrorInCommandExecutionException
    {
        if (!isLocked())
        {
            // Unlocking requires the lock sensor to read 1 before anything moves.
            throw new BadCommandException("");
        }
        actuator.on();
        try
        {
            // A LatchError from any refresh ends the loop at once; the check after the catch
            // blocks then still sees the error and fails the command.
            updateStateWithSensors();
            while (isLocked())
            {
                Thread.sleep(tickMillis);
                updateStateWithSensors();
            }
        }
        catch (InterruptedException ex)
           { Logger.getLogger(FilterLatchModule.class.getName()).log(Level.SEVERE, null, ex); }
        catch (LatchError err)
           { Logger.getLogger(FilterLatchModule.class.getName()).log(Level.SEVERE, null, err); }
        // Success needs the lock sensor cleared and the two status sensors not both at 1.
        if (!isLocked() && !isInError())
            return(this.getName() + "Unlocked" );
        else
	{
            throw new ErrorInCommandExecutionException("");
        }
    }

    @Override
    public String lock()
        throws BadCommandException, ErrorInCommandExecutionException
    {
        // Mirror of unlock: the unlock sensor must read 1 before the actuator is switched off.
        if (!isUnlocked())
        {
            throw new BadCommandException("");
        }
        actuator.off();
        try
        {
            updateStateWithSensors();
            while (isUnlocked())
            {
                Thread.sleep(tickMillis);
                updateStateWithSensors();
            }
        }
        catch (InterruptedException ex)
           { Logger.getLogger(FilterLatchModule.class.getName()).log(Level.SEVERE, null, ex); }
        catch (LatchError err)
           { Logger.getLogger(FilterLatchModule.class.getName()).log(Level.SEVERE, null, err); }
        
        // Success needs the unlock sensor cleared with no disagreement between the status sensors.
        if (!isUnlocked() && !isInError())
            return(this.getName() + ": Locked");
        else
        {
            throw new ErrorInCommandExecutionException("");
        }
    }

    @Override
    public boolean isLocked()
    {
        // Any value other than 1, including 0 or an out-of-range reading, counts as not locked.
        if (lockSensor.getValue() == 1)
            return(true);
        else
            return(false);
    }

    @Override
    public boolean isUnlocked()
    {
        if (unlockSensor.getValue() == 1)
            return(true);
        else
            return(false);
    }


    private void updateStateWithSensors()
        throws LatchError
    {
        // All three sensors are refreshed together, so isLocked, isUnlocked and isInError see
        // readings from the same pass.
        presenceFilterSensor.updateValue();
        lockSensor.updateValue();
        unlockSensor.updateValue();
        
        if (isInError()) {
            throw new LatchError(this.getName() + "lock status sensors disagree", this);
        }
    }

    /**
     * Checked exception used only inside this class to leave the polling loops; it keeps the latch
     * that raised it.
     */
    private static class LatchError
        extends Exception
    {
        FilterLatchModule latch;
                
        public LatchError(String message, FilterLatchModule latch)
        {
            super(message);
            this.latch = latch;
        }
    }
}
