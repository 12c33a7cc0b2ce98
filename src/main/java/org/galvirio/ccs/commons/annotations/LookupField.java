package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that the agent runtime fills, before the component's lifecycle starts, with a
 * component of the field's type found in the component tree.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LookupField {

    /** Where, relative to the annotated component, the candidates are looked for. */
    enum Strategy {
        /** The whole tree, or the agent and its services. */
        TREE,
        /** The top component (the agent). */
        TOP,
        /** The component's direct children. */
        CHILDREN,
        /** All the component's descendants. */
        DESCENDANTS,
        /** The component's ancestors, nearest first. */
        ANCESTORS,
        /** The other children of the component's parent. */
        SIBLINGS,
        /** The component whose node name is the field's name. */
        BYNAME
    }

    Strategy strategy();

    /** A regular expression that the candidate's path must match; empty for any. */
    String pathFilter() default "";
}
