/*
 * Reports a change of an agent's states by embedding the new StateBundle and keeping the old
 * bundle and the transition time as fields. The summary text "old -> new" is also returned as the
 * encoded form.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/** Sent when an agent's states change: the states before and after. */
public class StatusStateChangeNotification extends StatusMessage<StateBundle, String> {

    private static final long serialVersionUID = 1L;
    private final StateBundle oldState;
    private final CCSTimeStamp transitionTime;

    public StatusStateChangeNotification(StateBundle newState, StateBundle oldState, CCSTimeStamp transitionTime) {
        super(StateBundle.class, newState, oldState + " -> " + newState);
        this.oldState = oldState;
        this.transitionTime = transitionTime;
        // Sets the message's own state to the new bundle, so getState and getNewState return the
        // same object.
        setState(newState);
    }

    public StateBundle getNewState() {
        return getObject();
    }

    public StateBundle getOldState() {
        return oldState;
    }

    public CCSTimeStamp getStateTransitionTimestamp() {
        return transitionTime;
    }

    @Override
    protected String encodeObject(StateBundle obj) {
        return getSummary();
    }
}
