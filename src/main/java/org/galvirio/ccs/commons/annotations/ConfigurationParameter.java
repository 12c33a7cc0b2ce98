package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field whose value comes from the configuration: set from the description or from a
 * configuration category, and changed at run time through the configuration service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationParameter {

    /** The parameter's name; the field's name when empty. */
    String name() default "";

    String description() default "";

    /** The configuration category the parameter is saved in; empty for the default one. */
    String category() default "";

    /** Allowed values, written {@code min..max}; either end may be left empty. */
    String range() default "";

    String units() default "";

    /** A final parameter is set once, when the agent is built, and not changed after. */
    boolean isFinal() default false;

    /** The longest allowed array, list or map; -1 for no limit. */
    int maxLength() default -1;
}
