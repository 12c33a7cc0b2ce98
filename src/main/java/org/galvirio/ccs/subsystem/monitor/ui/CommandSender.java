package org.galvirio.ccs.subsystem.monitor.ui;

import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.ModuleInvokerCommand;

/**
 * Interface that permits a UI component to send commands
 */
public interface CommandSender {
    
    /**
     * Sends a command to the specified destination
     * 
     * @param destination final destination for the command (for a window of one subsystem, the
     *        component of that subsystem, null for the subsystem itself)
     * @param command The command to send
     */
    public void sendCommand(String destination, ModuleInvokerCommand command);

    /** Sends a command (a module invoker command) as above. */
    public default void sendCommand(String destination, Command command) {
        sendCommand(destination, (ModuleInvokerCommand) command);
    }

    /** Sends a command with its arguments to a component (or, when null, the whole) of a subsystem. */
    public default void sendCommand(String subsystem, String component, String command, Object[] arguments) {
        sendCommand(component == null ? subsystem : subsystem + "/" + component, new ModuleInvokerCommand(command, arguments));
    }
}
