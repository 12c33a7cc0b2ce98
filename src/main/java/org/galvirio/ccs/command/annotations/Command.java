package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that can be invoked as a command, from the bus or from a shell. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    enum CommandType {
        QUERY, ACTION, CONFIGURATION, SIGNAL, ABORT
    }

    /** Whom a command is for: users, or the other agents of the system. */
    enum CommandCategory {
        USER, SYSTEM
    }

    /** The command's name; the method's name when empty. */
    String name() default "";

    String description() default "";

    CommandType type() default CommandType.ACTION;

    CommandCategory category() default CommandCategory.USER;

    /** The lowest access level that may run the command. */
    int level() default 0;

    /** Whether the command is acknowledged as soon as it is received. */
    boolean autoAck() default true;

    /** How long the command may run, in milliseconds; 0 for the default. */
    int timeout() default 0;

    /** Another name under which the command can be invoked. */
    String alias() default "";
}
