package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method the configuration service calls to change a configuration parameter, in place of
 * setting the field. It takes the new value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigurationParameterChanger {

    /** The parameter it changes; when empty, taken from the method name {@code setXxx} as {@code xxx}. */
    String propertyName() default "";
}
