/*
 * Clamp state shared as FilterClampState.READYTOCLAMP, from which only unlock is accepted. unlock
 * waits for the hardware to report the clamp unlocked and then moves the clamp to UNCLAMPEDEMPTY.
 * release and lock throw UnsupportedOperationException, with the clamp name prefixed to the
 * message.
 */
package org.galvirio.ccs.subsystems.fcs.common;

import java.util.logging.Level;
import java.util.logging.Logger;

class ReadyToClampState implements FilterClampState {

    @Override
    public String toString() {
        return "READY TO CLAMP";
    }

    @Override
    public String unlock(FilterClamp clamp) {
        // Waits, polling every getTickMillis milliseconds, until the clamp reports unlocked, for at
        // most UNLOCK_TIMEOUT; an interrupt is logged and polling stops.
        long end = System.currentTimeMillis() + FilterClamp.UNLOCK_TIMEOUT;
        while (clamp.isLocked() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(clamp.getTickMillis());
            } catch (InterruptedException ex) {
                Logger.getLogger(ReadyToClampState.class.getName()).log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!clamp.isLocked()) {
            clamp.setState(FilterClampState.UNCLAMPEDEMPTY);
            return clamp.getName() + " is unlocked";
        }
        // On timeout or interrupt with the clamp still locked, no exception is raised. The caller
        // gets null and the state stays READYTOCLAMP, so callers must test the result for null.
        return null;
    }

    @Override
    public String release(FilterClamp clamp) {
        // The clamp name is joined to the text with no separator.
        throw new UnsupportedOperationException(clamp.getName() + "Not supported: can't release a clamp in state " + this.toString());
    }

    @Override
    public String lock(FilterClamp clamp) {
        throw new UnsupportedOperationException(clamp.getName() + "The clamp is already locked : " + this.toString());

    }

}
