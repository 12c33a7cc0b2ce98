package org.galvirio.ccs.utilities.conv;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * Writes values in the text form that {@link InputConversionEngine} reads back.
 */
public class TypeUtils {

    /**
     * The value as text: a map as {@code [key:value,...]} with its keys sorted, a collection or
     * an array as {@code [a,b,...]}, the strings inside them quoted {@code '...'}, anything else
     * (a string at the top too) as its {@code toString()}. Nothing is escaped, so a comma inside a
     * value splits it when read back.
     */
    public static String stringify(Object o) {
        return stringify(o, true);
    }

    /** As {@link #stringify(Object)}; with {@code sortKeys} false, map entries keep the map's order. */
    public static String stringify(Object o, boolean sortKeys) {
        return write(o, false, sortKeys);
    }

    private static String write(Object o, boolean nested, boolean sortKeys) {
        StringJoiner out = new StringJoiner(",", "[", "]");
        if (o instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) o;
            if (sortKeys) {
                Map<String, Object> sorted = new TreeMap<>();
                map.forEach((k, v) -> sorted.put(String.valueOf(k), v));
                map = sorted;
            }
            map.forEach((k, v) -> out.add(k + ":" + write(v, true, sortKeys)));
        } else if (o instanceof Iterable) {
            for (Object e : (Iterable<?>) o) {
                out.add(write(e, true, sortKeys));
            }
        } else if (o != null && o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) {
                out.add(write(Array.get(o, i), true, sortKeys));
            }
        } else {
            return nested && o instanceof CharSequence ? "'" + o + "'" : String.valueOf(o);
        }
        return out.toString();
    }
}
