package org.galvirio.ccs.subsystem.monitor.ui;

import org.galvirio.ccs.bus.Command;

/**
 * Interface that permits a UI component to send commands
 */
public interface CommandSender {
    
    /**
     * Sends a command to the specified destination
     * 
     * @param destination final destination for the command
     * @param command The command to send
     */
    public void sendCommand(String destination, Command command);
}
