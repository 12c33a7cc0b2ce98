package org.galvirio.ccs.subsystem.ocsbridge.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collector;

/**
 * Splits a colon-delimited string into its fields, and joins fields back. Within a field
 * {@code \:} stands for a colon and {@code \\} for a backslash. The empty string has no fields.
 */
public class DelimitedStringSplitJoin {

    private static final char DELIMITER = ':';
    private static final char ESCAPE = '\\';

    public String[] split(String input) {
        List<String> fields = new ArrayList<>();
        if (input.isEmpty()) {
            return new String[0];
        }
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ESCAPE && i + 1 < input.length()) {
                field.append(input.charAt(++i));
            } else if (c == DELIMITER) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    public String join(String[] fields) {
        return join(List.of(fields));
    }

    public String join(Iterable<String> fields) {
        StringJoiner joiner = new StringJoiner(String.valueOf(DELIMITER));
        fields.forEach(f -> joiner.add(escape(f)));
        return joiner.toString();
    }

    /** Joins the strings of a stream. */
    public Collector<String, ?, String> joining() {
        return Collector.of(() -> new StringJoiner(String.valueOf(DELIMITER)), (j, f) -> j.add(escape(f)),
                StringJoiner::merge, StringJoiner::toString);
    }

    private static String escape(String field) {
        return field.replace("\\", "\\\\").replace(":", "\\:");
    }
}
