package org.galvirio.ccs.bus;

/** The status of the old bus that tells of an agent's new state (its states as text). */
public class StateChangeNotification extends Status {

    private static final long serialVersionUID = 1L;

    public StateChangeNotification(String state) {
        this.state = state;
    }
}
