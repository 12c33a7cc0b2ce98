package org.galvirio.gruth.jutils;

import java.util.Collection;
import java.util.Map;

import groovy.util.Eval;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;

/**
 * Reads a value of a named type from its text and checks it against a constraint.
 */
public class Constraints {

    private static final String EXPRESSION = "##val##";

    /**
     * The value of the type read from its text (see {@link #buildObject}), checked against the
     * constraint: none when it is null or empty; {@code min..max} for a range, both ends
     * included and read as the same type, either end may be left empty; {@code ##val##expr} for
     * a Groovy boolean expression in which {@code val} is the value.
     *
     * @throws IllegalArgumentException when the text can't be read or the value breaks the
     * constraint
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object check(String type, String value, String constraint) {
        Object val = buildObject(type, value);
        if (constraint == null || constraint.isEmpty()) {
            return val;
        }
        if (constraint.startsWith(EXPRESSION)) {
            if (!DefaultTypeTransformation.castToBoolean(Eval.me("val", val, constraint.substring(EXPRESSION.length())))) {
                throw new IllegalArgumentException(value + " does not satisfy " + constraint);
            }
            return val;
        }
        int dots = constraint.indexOf("..");
        if (dots < 0) {
            throw new IllegalArgumentException("Constraint \"" + constraint + "\" is neither min..max nor " + EXPRESSION + "expression");
        }
        String min = constraint.substring(0, dots).trim();
        String max = constraint.substring(dots + 2).trim();
        Comparable c = (Comparable) val;
        if (!min.isEmpty() && c.compareTo(buildObject(type, min)) < 0 || !max.isEmpty() && c.compareTo(buildObject(type, max)) > 0) {
            throw new IllegalArgumentException(value + " is out of the range " + constraint);
        }
        return val;
    }

    /**
     * The value of the type (a class name, or an array descriptor such as {@code [I}) read from
     * its text: a String or a Character is kept as its text; a map or a collection is read as a
     * Groovy literal, so that its numbers stay numbers; anything else through
     * {@link InputConversionEngine}.
     */
    public static Object buildObject(String type, String value) {
        Class<?> c;
        try {
            c = Class.forName(type);
        } catch (ClassNotFoundException x) {
            throw new IllegalArgumentException("Unknown type " + type, x);
        }
        if (c == String.class || c == Character.class) {
            return value;
        }
        if (Map.class.isAssignableFrom(c) || Collection.class.isAssignableFrom(c)) {
            return DefaultTypeTransformation.castToType(Eval.me(value), c);
        }
        return InputConversionEngine.convertArgToType(value, c);
    }
}
