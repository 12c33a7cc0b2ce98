/*
 * Declares the operations an autochanger offers: moving its trucks to a position, moving a filter
 * between online and standby, grabbing and releasing a filter at standby, and opening or closing
 * the latches there. getTrucksPosition, locateTrucks and isAtStandby deal with where the trucks
 * are. Most commands return a String message.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.messaging.BadCommandException;
import org.galvirio.ccs.messaging.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.Filter;
import org.galvirio.ccs.subsystems.fcs.errors.CanOpenException;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;

public interface AutoChanger {

    /**
     * Only this move declares just BadCommandException. The filter commands below also declare
     * execution, hardware and CANopen failures.
     */
    public String goToPosition(double truckPosition) throws BadCommandException;
        
    public double getTrucksPosition();       
    
    public org.galvirio.ccs.subsystems.fcs.Filter getFilterOnTrucks();

    public String moveFilterToOnline(Filter filter) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, CanOpenException;
              
    public String moveFilterToStandby(Filter filter) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, CanOpenException;
       
    /**
     * The filter to grab is passed in here. ungrabFilterAtStandby takes no argument.
     */
    public String grabFilterAtStandby(org.galvirio.ccs.subsystems.fcs.Filter aFilter) throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, CanOpenException;

    public String ungrabFilterAtStandby() throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, CanOpenException;
    
    public String closeLatchesAtStandby() throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, CanOpenException;
    
    public String openLatchesAtStandby() throws BadCommandException, ErrorInCommandExecutionException, FcsHardwareException, CanOpenException;
   
    public void locateTrucks();
   
    public boolean isAtStandby();
}
