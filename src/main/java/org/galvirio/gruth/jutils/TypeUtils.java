package org.galvirio.gruth.jutils;

/**
 * Writes values as text, map entries in the map's own order.
 */
public class TypeUtils {

    /**
     * The value as text, as {@link org.galvirio.ccs.utilities.conv.TypeUtils#stringify(Object)}
     * writes it, but with map entries in the order the map gives them.
     */
    public static String stringify(Object o) {
        return org.galvirio.ccs.utilities.conv.TypeUtils.stringify(o, false);
    }
}
