package org.galvirio.ccs.messaging;

import java.io.IOException;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;

/**
 * Transport between agents. A connected access layer receives messages on its buses. Messages are
 * sent by address and bus. A duplicate agent name makes connect fail.
 */
public interface MessagingLayer {
    /**
     * Send one message onto the messaging provider
     * @param <T> Any subtype of BusMessage
     * @param address Address to send packet to
     * @param bus The bus this is to happen on
     * @param message The message
     */
    public <T extends BusMessage> void sendMessage(String address, Bus bus, T message);
    
    /**
     * Connect a service definition to the bus and start listening for messages
     * @param accessLayer The service definition
     * @throws org.galvirio.ccs.messaging.DuplicateAgentNameException
     * @throws java.io.IOException
     */
    public void connect(MessagingAccessLayer accessLayer) throws DuplicateAgentNameException, IOException;
    
    /**
     * Disconnect a service definition from the bus
     * @param accessLayer service definition
     */    
    public void disconnect(MessagingAccessLayer accessLayer);    
}
