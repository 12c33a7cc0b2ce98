package org.galvirio.ccs.subsystem.ocsbridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The publication windows that build properties define: {@code window.<name>.topics} lists
 * (comma separated) the regular expressions of the topics of window {@code <name>}, matched
 * against a topic's short name or its full name.
 */
final class PublicationWindowManager {

    /** A window's definition. */
    static final class WindowDef {

        final String name;
        final List<Pattern> topics = new ArrayList<>();

        WindowDef(String name) {
            this.name = name;
        }
    }

    private PublicationWindowManager() {
    }

    static List<WindowDef> parseWindowDefs(Properties properties) {
        List<WindowDef> defs = new ArrayList<>();
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            if (key.startsWith("window.") && key.endsWith(".topics") && key.length() > 14) {
                WindowDef def = new WindowDef(key.substring(7, key.length() - 7));
                for (String t : properties.getProperty(key).split(",")) {
                    if (!t.isBlank()) {
                        def.topics.add(Pattern.compile(t.trim()));
                    }
                }
                defs.add(def);
            }
        }
        return defs;
    }

    /** The full names of the topics each window takes, by window name. */
    static Map<String, List<String>> assignTopics(List<WindowDef> defs, List<String> fullTopicNames) {
        Map<String, List<String>> assignment = new LinkedHashMap<>();
        for (WindowDef def : defs) {
            List<String> mine = new ArrayList<>();
            for (String topic : fullTopicNames) {
                String shortName = topic.substring(topic.lastIndexOf('.') + 1);
                if (def.topics.stream().anyMatch(p -> p.matcher(shortName).matches() || p.matcher(topic).matches())) {
                    mine.add(topic);
                }
            }
            assignment.put(def.name, mine);
        }
        return assignment;
    }
}
