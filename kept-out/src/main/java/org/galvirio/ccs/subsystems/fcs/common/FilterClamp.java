/*
 * Defines what a filter clamp must offer: reporting its lock state, filter engagement and clamp
 * state, refreshing that state from sensors, running release or unlock commands through a given
 * Actuator, and returning its status data.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByClamp;

public interface FilterClamp {
    public Sensor getFilterPresenceSensor();
    public boolean isLocked();
    /**
     * Both commands take the Actuator to drive and return a String, and report failures through
     * the bus command exceptions.
     */
    public String release(Actuator actuator) throws BadCommandException, ErrorInCommandExecutionException;
    public String unlock(Actuator actuator) throws BadCommandException, ErrorInCommandExecutionException;
    public void updateStateWithSensors();
    public String getName();
    public int getTickMillis();
    public StatusDataPublishedByClamp getStatusData();
    public boolean isFilterEngaged();
    public FcsEnumerations.FilterClampState getClampState();
}
