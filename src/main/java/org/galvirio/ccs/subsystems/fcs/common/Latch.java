/*
 * Declares a latch that can be locked or unlocked, with separate queries for locked, unlocked and
 * error states.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;

public interface Latch {

    String unlock() throws BadCommandException, ErrorInCommandExecutionException;

    String lock() throws BadCommandException, ErrorInCommandExecutionException;

    boolean isLocked();

    boolean isUnlocked();

    boolean isInError();

}
