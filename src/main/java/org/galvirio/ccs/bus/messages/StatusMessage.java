package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

import org.galvirio.ccs.bus.states.StateBundle;

/** A message of the status bus; it carries the states its agent was in when it was sent. */
public abstract class StatusMessage<T extends Serializable, E> extends BusMessage<T, E> {

    private static final long serialVersionUID = 1L;
    private StateBundle state;

    protected StatusMessage(Class<T> cls, T object, String summary) {
        super(cls, object, summary);
    }

    public StateBundle getState() {
        return state;
    }

    public void setState(StateBundle state) {
        this.state = state;
    }
}
