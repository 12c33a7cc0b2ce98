package org.galvirio.ccs.shell;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;

import jline.console.ConsoleReader;
import org.galvirio.ccs.command.CommandSet;
import org.galvirio.ccs.command.Dictionary;

/**
 * A terminal shell over a {@link CommandSet}. Each line is {@code <target> <command> <args>}
 * and what the command returns is printed. Once a route is set with {@code route <target>},
 * lines are commands to that target, and {@code ${route}} in the prompt shows it; {@code route}
 * alone clears it. {@code help} lists the targets and their commands, {@code exit} ends.
 */
public class JLineShell {

    private final CommandSet commands;
    private final String prompt;
    private String route = "";

    public JLineShell(CommandSet commands, String prompt) {
        this.commands = commands;
        this.prompt = prompt;
    }

    /** Reads and runs lines until {@code exit} or the end of the input. */
    public void run() throws IOException {
        ConsoleReader reader = new ConsoleReader();
        PrintWriter out = new PrintWriter(reader.getOutput(), true);
        String line;
        while ((line = reader.readLine(prompt.replace("${route}", route))) != null) {
            line = line.trim();
            if (line.equals("exit") || line.equals("quit")) {
                break;
            }
            if (!line.isEmpty()) {
                out.println(execute(line));
            }
        }
        reader.shutdown();
    }

    /** Runs one line and gives what to print. */
    public String execute(String line) {
        String[] w = line.trim().split("\\s+", 2);
        if (w[0].equals("help")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Dictionary> e : commands.getCommandDictionary().entrySet()) {
                sb.append(e.getKey()).append(":\n");
                e.getValue().getCommands().forEach(c -> sb.append("    ").append(c).append('\n'));
            }
            return sb.toString();
        }
        if (w[0].equals("route")) {
            route = w.length > 1 ? w[1].trim() : "";
            return "route: " + (route.isEmpty() ? "(none)" : route);
        }
        String target = route.isEmpty() ? w[0] : route;
        String command = route.isEmpty() ? (w.length > 1 ? w[1] : "") : line.trim();
        if (command.isEmpty()) {
            return "Error: no command given for " + target;
        }
        try {
            Object result = commands.invoke(target, command);
            // Wrapped in an array, so an array reply, of objects, arrays or numbers, prints its elements.
            String text = Arrays.deepToString(new Object[]{result});
            return result == null ? "OK" : text.substring(1, text.length() - 1);
        } catch (Exception x) {
            return "Error: " + (x.getMessage() == null ? x.toString() : x.getMessage());
        }
    }
}
