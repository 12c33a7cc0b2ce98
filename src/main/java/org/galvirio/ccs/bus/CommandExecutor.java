package org.galvirio.ccs.bus;

/** What runs the commands of the old bus in the agent that receives them. */
public interface CommandExecutor {

    /** Runs the named command of the component at the destination ({@code agent[/component]}). */
    Object execute(String destination, String command, Object[] arguments) throws Exception;
}
