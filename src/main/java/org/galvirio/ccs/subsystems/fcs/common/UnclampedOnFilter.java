/*
 * Clamp state shared as FilterClampState.UNCLAMPEDONFILTER. unlock is refused with
 * BadCommandException, and release throws UnsupportedOperationException.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;

class UnclampedOnFilter implements FilterClampState {

    @Override
    public String toString() {
        return "UNCLAMPED ON FILTER";
    }

    @Override
    public String unlock(FilterClamp filterClamp) throws BadCommandException {
        throw new BadCommandException("The clamp is already unlocked");
    }

    @Override
    public String release(FilterClamp clamp) throws ErrorInCommandExecutionException {
        throw new UnsupportedOperationException(clamp.getName() + "Not supported: can't release a clamp in state " + this.toString());
    }

    @Override
    public String lock(FilterClamp clamp) throws ErrorInCommandExecutionException {
        // lock neither drives hardware nor calls setState. It only checks that the clamp already
        // reports locked, returning a message if so and throwing ErrorInCommandExecutionException
        // if not.
        if (!clamp.isLocked()) {
            throw new ErrorInCommandExecutionException(clamp.getName() + ": clamp could not be unlocked.");
        }
        return clamp.getName() + "is locked. ";
    }

}
