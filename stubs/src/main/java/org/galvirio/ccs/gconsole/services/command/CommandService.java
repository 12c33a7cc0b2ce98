// Stand-in for the graphical console host (not available here): the console's command service.
package org.galvirio.ccs.gconsole.services.command;

import java.time.Duration;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.BusMessagingFactory;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.agent.command.CommandSender;
import org.galvirio.ccs.gconsole.agent.command.CommandTask;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.utilities.tracers.Names;

/**
 * Sends commands for plugins and panels, from the console's agent; when no console runs (panels
 * of a screen of their own, or of FreeHEP Studio), from an agent of its own on the bus, or on the
 * old bus when that runs over JMS, to reach the agents of another program.
 */
public class CommandService {

    /** How long a command may take when its sender does not say. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);
    private final CommandSender sender;
    private static CommandService standalone;
    private static MessagingFactory standaloneOldBus;

    public CommandService(CommandSender sender) {
        this.sender = sender;
    }

    public static synchronized CommandService getService() {
        Console c = Console.getConsole();
        if (c != null) {
            return c.getCommandService();
        }
        // Made again when the program's old bus is another (its factory class is read now).
        MessagingFactory old = MessagingFactory.getInstance();
        if (old != standaloneOldBus) {
            standaloneOldBus = old;
            Agent a = new Agent(Names.almostUniqueAgentName("ccs-commands"), AgentInfo.AgentType.CONSOLE);
            a.startAgent();
            standalone = new CommandService(old instanceof BusMessagingFactory ? new CommandSender(a.getMessagingAccess()) : new CommandSender(old.forSubsystem(a.getName())));
        }
        return standalone;
    }

    public CommandSender getSender() {
        return sender;
    }

    /**
     * Sends a command typed as text, {@code agent[/path] name [args]}: the arguments are taken as
     * the agent's console would take them. Refusals and failures are shown to the user; the
     * result is in the task.
     */
    public CommandTask send(String line) {
        String s = line.trim();
        int sp = s.indexOf(' ');
        return sender.executeLine(new DefaultCommandHandle(), DEFAULT_TIMEOUT, sp < 0 ? s : s.substring(0, sp), sp < 0 ? "" : s.substring(sp + 1));
    }
}
