package org.galvirio.ccs.config;

/**
 * The constraint checks of {@link org.galvirio.gruth.jutils.Constraints}, where a constraint
 * may also name a {@link Controler} class, that reads and checks the text itself.
 */
public class Constraints extends org.galvirio.gruth.jutils.Constraints {

    /** Reads a value from its text and checks it; throws IllegalArgumentException when it is not acceptable. */
    public interface Controler {

        Object control(String value);
    }

    /**
     * The value read from its text and checked against the constraint: a {@code min..max} range,
     * a {@code ##val##expression}, or the name of a {@link Controler} class.
     */
    public static Object check(String type, String value, String constraint) {
        if (constraint != null && !constraint.isEmpty() && !constraint.startsWith("##") && !constraint.contains("..")) {
            Object controler;
            try {
                controler = Class.forName(constraint, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException x) {
                throw new IllegalArgumentException("Constraint \"" + constraint + "\" is no controler class", x);
            }
            if (!(controler instanceof Controler)) {
                throw new IllegalArgumentException("Constraint \"" + constraint + "\" is no controler class");
            }
            return ((Controler) controler).control(value);
        }
        return org.galvirio.gruth.jutils.Constraints.check(type, value, constraint);
    }
}
