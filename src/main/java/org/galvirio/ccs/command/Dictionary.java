package org.galvirio.ccs.command;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.Module;

/**
 * The commands of one component: what a user may type to it. They are its {@link Command}
 * methods; a module of the older generation ({@link Module}) also takes its own public methods
 * as commands, but not those the framework calls ({@code initModule}, {@code tick},
 * {@code start}...), which {@code Module} or its supertypes already have.
 */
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

    /** What a public method of an older module is as a command: an action, with the defaults of {@link Command}. */
    @Command
    private static void moduleCommand() {
    }

    /** The method as a command, or null when it is none. */
    public static Command commandOf(Method m) {
        Command c = m.getAnnotation(Command.class);
        Class<?> owner = m.getDeclaringClass();
        if (c != null || owner == Module.class || !Module.class.isAssignableFrom(owner)
                || Modifier.isStatic(m.getModifiers()) || !Modifier.isPublic(m.getModifiers()) || m.isBridge()) {
            return c;
        }
        try {
            return Module.class.getMethod(m.getName(), m.getParameterTypes()).getAnnotation(Command.class);
        } catch (NoSuchMethodException notTheFrameworks) {
            return MODULE_COMMAND;
        }
    }

    private static final Command MODULE_COMMAND;

    static {
        try {
            MODULE_COMMAND = Dictionary.class.getDeclaredMethod("moduleCommand").getAnnotation(Command.class);
        } catch (NoSuchMethodException x) {
            throw new ExceptionInInitializerError(x);
        }
    }

    /** The dictionary of the commands of a class. */
    public static Dictionary of(Class<?> cls) {
        Dictionary d = new Dictionary();
        for (Method m : cls.getMethods()) {
            Command c = commandOf(m);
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
