// Stand-in for the graphical console host (not available here): marks a factory of persistable objects.
package org.galvirio.ccs.gconsole.annotations.services.persist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static no-argument method that creates a persistable object (a channels filter, a
 * view...); the console offers it under {@code path} in its "New" menus of that category.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Create {

    String category();

    String name();

    String path() default "";

    String description() default "";
}
