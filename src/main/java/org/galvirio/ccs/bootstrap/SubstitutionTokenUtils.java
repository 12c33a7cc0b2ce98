package org.galvirio.ccs.bootstrap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Tokens written {@code <name>} in a text, replaced by the values given for them. */
public class SubstitutionTokenUtils {

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private SubstitutionTokenUtils() {
    }

    public static void addSubstitutionToken(String name, String value) {
        tokens.put(name, value);
    }

    /** The text with each known {@code <name>} replaced; unknown tokens are left as they are. */
    public static String resolveSubstitutionTokens(String text) {
        String out = text;
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            out = out.replace("<" + e.getKey() + ">", e.getValue());
        }
        return out;
    }
}
