package org.galvirio.ccs.bus;

/** Receives the commands of the old bus sent to its agent, and the answers to those it sent. */
public interface CommandListener {

    void onCommand(Command command);

    void onReply(CommandReply reply);

    void onAck(CommandAck ack);
}
