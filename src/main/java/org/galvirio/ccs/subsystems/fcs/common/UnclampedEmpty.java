/*
 * Clamp state shared as FilterClampState.UNCLAMPEDEMPTY. unlock is refused with
 * BadCommandException, lock throws UnsupportedOperationException, and release only checks the
 * hardware.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;

class UnclampedEmpty implements FilterClampState {

    @Override
    public String toString() {
        return "UNCLAMPED AND EMPTY";
    }

    @Override
    public String unlock(FilterClamp filterClamp) throws BadCommandException {
        throw new BadCommandException("The clamp is already unlocked");
    }

    @Override
    public String release(FilterClamp clamp) throws ErrorInCommandExecutionException {
        // release succeeds only if the clamp already reports locked, and returns a message without
        // calling setState. If the clamp reports unlocked, release throws.
        if (!clamp.isLocked()) {
            throw new ErrorInCommandExecutionException(clamp.getName() + ": clamp could not be unlocked.");
        }
        return clamp.getName() + "is ready to clamp. ";
    }

    @Override
    public String lock(FilterClamp clamp) {
        throw new UnsupportedOperationException(clamp.getName() + "Not supported: can't lock a clamp in state " + this.toString());
    }

}
