package org.galvirio.ccs.bus;

/** Told when agents join and leave a bus of a transport. */
public interface BusMembershipListener {

    void connecting(String agent, String address);

    void disconnecting(String agent, String address);

    void anormalEvent(Exception e);
}
