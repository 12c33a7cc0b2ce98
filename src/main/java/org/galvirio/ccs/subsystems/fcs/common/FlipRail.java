package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;

/**
 * Only open can refuse a command as bad; close reports execution errors only.
 */
public interface FlipRail {

    FlipRailState getState();

    /**
     * Close the flip rail
     */
    String close() throws ErrorInCommandExecutionException;

    /**
     * Open the flip rail
     */
    String open() throws ErrorInCommandExecutionException, org.galvirio.ccs.bus.BadCommandException;

    /**
     * Locate the flip rail at the default position
     */
    void goHome();

}
