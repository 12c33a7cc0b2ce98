package org.galvirio.ccs.messaging;

/** An agent of the same name is already connected to the bus. */
public class DuplicateAgentNameException extends Exception {

    private static final long serialVersionUID = 1L;

    public DuplicateAgentNameException(String agentName, String address) {
        super("An agent named " + agentName + " is already on the bus (" + address + ")");
    }
}
