// Stand-in for the graphical console host (not available here): the mark of a console plugin.
package org.galvirio.ccs.gconsole.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a {@code ConsolePlugin} that the graphical console loads at its start. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {

    String name();

    String description() default "";
}
