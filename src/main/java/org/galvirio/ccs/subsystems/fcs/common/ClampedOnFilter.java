/*
 * Clamp state for a clamp locked on a filter, shared as FilterClampState.CLAMPEDONFILTER. Only
 * unlock is accepted. It waits for the hardware to report the clamp unlocked, then moves the clamp
 * to UNCLAMPEDONFILTER. release and lock throw UnsupportedOperationException.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import org.galvirio.ccs.bus.ErrorInCommandExecutionException;

class ClampedOnFilter implements FilterClampState {

    @Override
    public String toString() {
        return "CLAMPED ON FILTER";
    }

    @Override
    public String unlock(FilterClamp clamp) throws ErrorInCommandExecutionException {
        // Polls every getTickMillis milliseconds, for at most UNLOCK_TIMEOUT, and goes on once the
        // clamp reports unlocked; an interrupt stops polling and keeps the thread's interrupt flag
        // set.
        long end = System.currentTimeMillis() + FilterClamp.UNLOCK_TIMEOUT;
        while (clamp.isLocked() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(clamp.getTickMillis());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Checked again after the loop because polling also ends on timeout or interrupt with the
        // clamp still locked. In that case setState is not called, the state stays
        // CLAMPEDONFILTER, and the command fails with ErrorInCommandExecutionException.
        if (!clamp.isLocked()) {
            clamp.setState(FilterClampState.UNCLAMPEDONFILTER);
            return (clamp.getName() + " is unlocked");
        } else {
            throw new ErrorInCommandExecutionException(clamp.getName() + " couldn't be unlocked.");
        }
    }

    @Override
    public String release(FilterClamp filterClamp) {
        throw new UnsupportedOperationException("Not supported : can't release a clamp in state " + this.toString());
    }

    @Override
    public String lock(FilterClamp filterClamp) {
        throw new UnsupportedOperationException("The clamp is already locked.");
    }

}
