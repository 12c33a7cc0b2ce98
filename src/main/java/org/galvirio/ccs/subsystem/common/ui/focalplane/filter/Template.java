package org.galvirio.ccs.subsystem.common.ui.focalplane.filter;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.subsystem.common.ui.focalplane.Segment;

/**
 * A channel path with its focal-plane segments made general: each raft, REB, CCD or amplifier
 * element is replaced by its segment name and '*' ({@code R*}, {@code Reb*}, {@code S*},
 * {@code Segment*}). So {@code fp/R22/S11/Temp} and {@code fp/R10/S02/Temp} share the template
 * {@code fp/R}*{@code /S}*{@code /Temp}. A template may start with an agent name, or not.
 */
public final class Template {

    private final String text;

    private Template(String text) {
        this.text = text;
    }

    /** Reads a template as written; IllegalArgumentException if it has no segment in it. */
    public static Template fromString(String text) {
        String t = text == null ? "" : text.trim();
        for (String e : t.split("/")) {
            if (isWildcard(e)) {
                return new Template(t);
            }
        }
        throw new IllegalArgumentException("No focal plane segment (R*, Reb*, S*, Segment*) in template " + text);
    }

    /**
     * The template of a channel path (or the template itself, when the path is one); null if the
     * path has no focal-plane segment.
     */
    public static Template valueOf(String path) {
        List<String> out = new ArrayList<>();
        boolean any = false;
        for (String e : path.split("/")) {
            String w = e;
            any |= isWildcard(e);
            for (Segment s : Segment.values()) {
                if (s.matches(e)) {
                    w = s + "*";
                    any = true;
                    break;
                }
            }
            out.add(w);
        }
        return any ? new Template(String.join("/", out)) : null;
    }

    /** The template of a channel path whose segment indices ({@link Segment#getIndices}) are known. */
    public static Template valueOf(String path, int[] indices) {
        return valueOf(path);
    }

    /** The agent named at the start of a template text; empty if it starts with a segment. */
    public static String getAgent(String text) {
        String first = text.trim().split("/")[0];
        return isWildcard(first) ? "" : first;
    }

    /** This template without its agent. */
    public Template stripAgent() {
        int slash = text.indexOf('/');
        return getAgent(text).isEmpty() || slash < 0 ? this : new Template(text.substring(slash + 1));
    }

    private static boolean isWildcard(String element) {
        for (Segment s : Segment.values()) {
            if (element.equals(s + "*")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Template && text.equals(((Template) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
