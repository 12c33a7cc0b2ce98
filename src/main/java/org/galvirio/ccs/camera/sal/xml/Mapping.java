package org.galvirio.ccs.camera.sal.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Patterns that find a location (a raft, a REB, a CCD, a heater...) or a group in a path, such
 * as the path {@code <agent>/<alertId>} of an alert or the path of a datum. A map file holds one
 * pattern a line, {@code name: |regex|location|remove|Tag:value,...|}: the regex is looked for
 * anywhere in the path; the location and the tag values are templates of its groups ({@code $1}
 * for the first, {@code $0} for the whole match); remove lists the groups ({@code $0,...}) whose
 * text leaves the path, the path keeping its other segments. A blank field is empty. Blank lines
 * and lines starting with {@code #} are skipped. The first pattern that matches wins.
 */
public class Mapping {

    private static final Pattern LINE = Pattern.compile("\\s*([\\w-]+)\\s*:\\s*\\|(.*)\\|(.*)\\|(.*)\\|(.*)\\|\\s*");
    private static final Pattern GROUP = Pattern.compile("\\$(\\d)");

    /** One pattern of the map. */
    public static class PatternPlus {

        private final String name;
        private final Pattern pattern;
        private final String location;
        private final List<Integer> removed = new ArrayList<>();
        private final Map<String, String> tags = new LinkedHashMap<>();

        PatternPlus(String name, Pattern pattern, String location) {
            this.name = name;
            this.pattern = pattern;
            this.location = location;
        }

        public String getPatternName() {
            return name;
        }
    }

    /** Where a pattern matched a path. */
    public static class Match {

        private final String patternName;
        private final String location;
        private final String pathAfterMatch;
        private final Map<String, String> tags = new LinkedHashMap<>();

        Match(PatternPlus p, Matcher m, String path) {
            patternName = p.name;
            location = expand(p.location, m);
            p.tags.forEach((tag, value) -> tags.put(tag, expand(value, m)));
            List<int[]> spans = new ArrayList<>();
            for (int g : p.removed) {
                if (m.start(g) >= 0) {
                    spans.add(new int[]{m.start(g), m.end(g)});
                }
            }
            spans.sort(Comparator.comparingInt(span -> span[0]));
            StringBuilder rest = new StringBuilder();
            int at = 0;
            for (int[] span : spans) {
                rest.append(path, Math.min(at, span[0]), span[0]);
                at = Math.max(at, span[1]);
            }
            rest.append(path.substring(at));
            pathAfterMatch = spans.isEmpty() ? path
                    : Arrays.stream(rest.toString().split("/")).filter(seg -> !seg.isEmpty()).collect(Collectors.joining("/"));
        }

        public String getPatternName() {
            return patternName;
        }

        public String getLocation() {
            return location;
        }

        /** The path without the text of the removed groups. */
        public String getPathAfterMatch() {
            return pathAfterMatch;
        }

        public Set<String> getTagNames() {
            return tags.keySet();
        }

        public String getTagValue(String tag) {
            return tags.get(tag);
        }
    }

    private final List<PatternPlus> patterns = new ArrayList<>();

    public Mapping(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null;) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            Matcher m = LINE.matcher(line);
            if (!m.matches()) {
                throw new IOException("Bad mapping line: " + line);
            }
            PatternPlus p = new PatternPlus(m.group(1), Pattern.compile(m.group(2).trim()), m.group(3).trim());
            Matcher g = GROUP.matcher(m.group(4));
            while (g.find()) {
                p.removed.add(Integer.valueOf(g.group(1)));
            }
            for (String tag : m.group(5).split(",")) {
                int colon = tag.indexOf(':');
                if (colon > 0) {
                    p.tags.put(tag.substring(0, colon).trim(), tag.substring(colon + 1).trim());
                }
            }
            patterns.add(p);
        }
    }

    /** The map of the class path resource, or null when there is none. */
    public static Mapping getMapping(String resource) {
        try (InputStream in = Mapping.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : new Mapping(in);
        } catch (IOException x) {
            throw new UncheckedIOException("Cannot read the mapping " + resource, x);
        }
    }

    /** The locations of the focal plane and its cryostat: the map {@code default-alert.map}. */
    public static Mapping defaultMapping() {
        return getMapping("default-alert.map");
    }

    public List<PatternPlus> getPatternList() {
        return patterns;
    }

    /** The first pattern found in the path, or null. */
    public Match match(String path) {
        for (PatternPlus p : patterns) {
            Matcher m = p.pattern.matcher(path);
            if (m.find()) {
                return new Match(p, m, path);
            }
        }
        return null;
    }

    private static String expand(String template, Matcher m) {
        Matcher g = GROUP.matcher(template);
        StringBuilder out = new StringBuilder();
        while (g.find()) {
            String v = m.group(Integer.parseInt(g.group(1)));
            g.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : v));
        }
        return g.appendTail(out).toString();
    }
}
