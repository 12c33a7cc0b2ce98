/*
 * Clamp state pattern with four shared instances, one per state. For the clamp passed in, each
 * answers unlock, release and lock in one of three ways: it changes the state through setState,
 * returns a message, or throws when the command doesn't fit the state.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;

public interface FilterClampState {

    ReadyToClampState READYTOCLAMP = new ReadyToClampState();
    ClampedOnFilter CLAMPEDONFILTER = new ClampedOnFilter();
    UnclampedOnFilter UNCLAMPEDONFILTER = new UnclampedOnFilter();
    UnclampedEmpty UNCLAMPEDEMPTY = new UnclampedEmpty();

    String unlock(FilterClamp filterClamp) throws BadCommandException, ErrorInCommandExecutionException;

    String release(FilterClamp filterClamp) throws BadCommandException, ErrorInCommandExecutionException;

    String lock(FilterClamp filterClamp) throws BadCommandException, ErrorInCommandExecutionException;

}
