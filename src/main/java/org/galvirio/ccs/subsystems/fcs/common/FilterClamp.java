/*
 * Declares a filter clamp with a filter presence sensor, a locked reading, published status data
 * and a current FilterClampState. The shared state objects read isLocked, getName and
 * getTickMillis, call setState to move the clamp between states, and wait up to UNLOCK_TIMEOUT,
 * polling every getTickMillis milliseconds, for an unlock.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByClamp;

public interface FilterClamp {

    Sensor getFilterPresenceSensor();

    boolean isLocked();

    void setState(FilterClampState s);

    FilterClampState getState();

    String release(Actuator clampActuator) throws BadCommandException, ErrorInCommandExecutionException;

    String unlock(Actuator filterClampActuator) throws BadCommandException, ErrorInCommandExecutionException;

    void updateStateWithSensors();

    String getName();

    int getTickMillis();

    /**
     * How long, in milliseconds, an unlock waits for the clamp to report unlocked.
     */
    long UNLOCK_TIMEOUT = 15000;

    StatusDataPublishedByClamp getStatusData();

    boolean isFilterEngaged();
}
