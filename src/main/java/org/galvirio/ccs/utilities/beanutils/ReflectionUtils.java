package org.galvirio.ccs.utilities.beanutils;

import java.lang.reflect.Field;

/**
 * Finds the members of a class by name, private and inherited ones too.
 */
public class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** The field of this name that the type or the nearest of its superclasses declares, or null. */
    public static Field findField(Class<?> type, String name) {
        for (Class<?> k = type; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException x) {
                // look in the superclass
            }
        }
        return null;
    }
}
