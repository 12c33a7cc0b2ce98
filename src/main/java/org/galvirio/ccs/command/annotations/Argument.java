package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes one argument of a {@link Command} method. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Argument {

    String name() default "";

    String description() default "";

    /** Marks an argument that has no default value and must be given. */
    String NULL = "\u0000";

    /** Text used when the argument is not given. */
    String defaultValue() default NULL;
}
