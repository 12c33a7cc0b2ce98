package org.galvirio.ccs.bus;

/** The last status of an agent that leaves the bus. */
public class StatusForEnd extends Status {

    private static final long serialVersionUID = 1L;
}
