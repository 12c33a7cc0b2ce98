package org.galvirio.ccs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusCommandDictionary;
import org.galvirio.ccs.command.CommandSet;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.shell.JLineShell;

/**
 * The program's start: boots the subsystems named on the command line from their
 * descriptions, on the in-process bus, then runs the typed-command console, where a line
 * {@code <agent>[/component] <command> <args>} is sent to the agent and its reply printed.
 * With {@code --gui} first, the graphical console is opened instead of the typed one. A name
 * may carry configuration tags, {@code <description>@<cat:tag>,...}, as {@link BootUtils} takes them.
 */
public class Main {

    /** The agents of the bus as targets of a shell, reached through a console agent. */
    public static class BusCommandSet implements CommandSet {

        private final ConcurrentMessagingUtils cmu;
        private final Map<String, Dictionary> dictionary = new ConcurrentHashMap<>();

        public BusCommandSet(Agent console) {
            cmu = new ConcurrentMessagingUtils(console.getMessagingAccess());
            console.getMessagingAccess().addStatusMessageListener(m -> {
                if (m instanceof StatusCommandDictionary) {
                    ((StatusCommandDictionary) m).getDictionary().forEach((path, d)
                            -> dictionary.put(m.getOriginAgentInfo().getName() + (path.isEmpty() ? "" : "/" + path), d));
                }
            });
        }

        @Override
        public Map<String, Dictionary> getCommandDictionary() {
            return new java.util.TreeMap<>(dictionary);
        }

        @Override
        public Object invoke(String target, String commandLine) throws Exception {
            return cmu.sendSynchronousCommand(new CommandRequest(target, commandLine));
        }
    }

    public static void main(String[] args) throws Exception {
        Agent console = new Agent("console-" + ProcessHandle.current().pid(), AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        BusCommandSet commands = new BusCommandSet(console);
        List<Agent> agents = new ArrayList<>();
        boolean gui = args.length > 0 && args[0].equals("--gui");
        org.galvirio.ccs.gconsole.base.Console graphical = gui ? org.galvirio.ccs.gconsole.base.Console.start() : null;
        for (String description : gui ? java.util.Arrays.copyOfRange(args, 1, args.length) : args) {
            String[] d = description.split("@", 2);
            Subsystem s = BootUtils.getSubsystemFromFile(d[0], d.length > 1 ? d[1] : null, null);
            s.startAgent();
            agents.add(s);
            System.out.println("Started " + s.getName() + " from " + description);
        }
        if (gui) {
            graphical.waitForClose();
        } else {
            new JLineShell(commands, "ccs> ").run();
        }
        for (Agent a : agents) {
            a.shutdownAgent();
        }
        console.shutdownAgent();
        System.exit(0);
    }
}
