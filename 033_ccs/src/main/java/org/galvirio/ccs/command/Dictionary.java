package org.galvirio.ccs.command;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;

/** The commands of one component: what a user may type to it. */
public class Dictionary implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One command: its name, its kind, its level, its description and its arguments. */
    public static class CommandEntry implements Serializable {

        private static final long serialVersionUID = 1L;
        public final String name;
        public final Command.CommandType type;
        public final Command.CommandCategory category;
        public final int level;
        public final String description;
        public final List<String> arguments = new ArrayList<>();

        CommandEntry(String name, Command c, Method m) {
            this.name = name;
            this.type = c.type();
            this.category = c.category();
            this.level = c.level();
            this.description = c.description();
            for (Parameter p : m.getParameters()) {
                Argument a = p.getAnnotation(Argument.class);
                String n = a != null && !a.name().isEmpty() ? a.name() : p.getName();
                arguments.add(n + ":" + (p.isVarArgs() ? p.getType().getComponentType().getSimpleName() + "..." : p.getType().getSimpleName()));
            }
        }

        @Override
        public String toString() {
            return name + (arguments.isEmpty() ? "" : " " + String.join(" ", arguments)) + "  [" + type + ", " + category + ", level " + level + "]"
                    + (description.isEmpty() ? "" : "  " + description);
        }
    }

    private final List<CommandEntry> commands = new ArrayList<>();

    /** The dictionary of the {@link Command} methods of a class. */
    public static Dictionary of(Class<?> cls) {
        Dictionary d = new Dictionary();
        for (Method m : cls.getMethods()) {
            Command c = m.getAnnotation(Command.class);
            if (c != null) {
                d.commands.add(new CommandEntry(c.name().isEmpty() ? m.getName() : c.name(), c, m));
            }
        }
        d.commands.sort((a, b) -> a.name.compareTo(b.name));
        return d;
    }

    public List<CommandEntry> getCommands() {
        return commands;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        commands.forEach(c -> sb.append(c).append('\n'));
        return sb.toString();
    }
}
