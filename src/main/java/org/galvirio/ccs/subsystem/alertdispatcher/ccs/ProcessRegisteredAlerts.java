/*
 * Turns captured shell output that lists each subsystem's registered alerts into a text report.
 * Lines are read in order: a "registered Alerts:" header sets the current subsystem, and each
 * following line that matches the id-and-description pattern becomes a SubsystemAlert. Its full id
 * is matched against a mapping loaded for the camera. Matches are grouped into GroupAlert objects
 * keyed by the mapping's pattern name, and the rest are kept as leftovers. The report lists
 * leftovers, grouped alerts with their tags, counts, unmatched lines, a configuration skeleton for
 * the groups and mapping patterns that produced no group.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.xml.Mapping;

public class ProcessRegisteredAlerts {

    private static final String REGISTERED_ALERTS_STR = " registered Alerts:";
    /**
     * Group 1 is a run of word characters, commas, slashes and hyphens, and group 2 is everything
     * inside the parentheses after whitespace; "fault_1 (Heater over limit)" yields id "fault_1"
     * and description "Heater over limit".
     */
    private static final Pattern alertPattern = Pattern.compile("([\\w,/,\\-,\\_,\\d]+)\\s+\\((.*)\\)");
    private static Logger LOG = Logger.getLogger(ProcessRegisteredAlerts.class.getCanonicalName());

    public static String processRegisteredAlerts(String content, Camera camera) {
        StringBuilder output = new StringBuilder();
        Map<String, String> perSubsystemList = new HashMap<>();
        Map<String, List<SubsystemAlert>> perSubsystemAlerts = new HashMap<>();
        // TreeMap sorts groups by id, so both report sections list them alphabetically; leftovers
        // use a HashMap and come out in no fixed subsystem order.
        Map<String, GroupAlert> watcherAlerts = new TreeMap<>();
        Map<String, List<SubsystemAlert>> leftoverAlerts = new HashMap<>();
        StringBuilder ignored = new StringBuilder();

        Mapping mapping = Mapping.getMapping(camera.cameraName() + "-alert.map");

        try (Scanner scanner = new Scanner(content)) {
            String fullList = "";
            // Alerts seen before any header get an empty subsystem name.
            String subsystemName = "";
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Removing the column titles turns a table header line into a blank one, which the
                // next check skips.
                line = line.replace("Alert Id", "");
                line = line.replace("Alert Description", "");
                line = line.trim();
                if (line.startsWith("ccs>") || line.isBlank()) {
                    // Do not list empty lines or shell prompt lines
                    continue;
                }
                // A header such as "heater registered Alerts:" stores the text gathered for the
                // previous subsystem and switches the current name to "heater".
                if (line.contains(REGISTERED_ALERTS_STR)) {
                    if (!subsystemName.isBlank()) {
                        perSubsystemList.put(subsystemName, fullList);
                        fullList = "";
                    }
                    subsystemName = line.replace(REGISTERED_ALERTS_STR, "");
                    continue;
                }
                // Lines under autochanger2 are dropped before matching, so they appear in no
                // section of the report.
                if (subsystemName.equals("autochanger2")) {
                    continue;
                }
                fullList += line + "\n";

                Matcher match = alertPattern.matcher(line);
                if (match.matches()) {
                    SubsystemAlert alert = new SubsystemAlert(subsystemName, match.group(1), match.group(2));
                    perSubsystemAlerts.computeIfAbsent(subsystemName, k -> new ArrayList<>()).add(alert);

                    Mapping.Match mappingMatch = mapping.match(alert.getFullAlertId());
                    if (mappingMatch != null) {
                        String watcherAlertId = mappingMatch.getPatternName();
                        // The group takes the description of the first alert mapped to it; later
                        // alerts only add members and tags, and each tag value is then stripped
                        // from that description.
                        GroupAlert watcherAlert = watcherAlerts.computeIfAbsent(watcherAlertId, k -> new GroupAlert(k, alert.getDescription()));
                        watcherAlert.addSubsystemAlert(alert);
                        for (String tag : mappingMatch.getTagNames()) {
                            watcherAlert.addTagValue(tag, mappingMatch.getTagValue(tag));
                        }
                    } else {
                        leftoverAlerts.computeIfAbsent(subsystemName, k -> new ArrayList<>()).add(alert);
                    }
                } else {
                    LOG.log(Level.INFO, "********* IGNORING {0}", line);
                    ignored.append(line).append("\n");
                }
            }
            // Stores the text of the last subsystem, which no following header flushes.
            perSubsystemList.put(subsystemName, fullList);
        }

        for (String s : perSubsystemList.keySet()) {
        }

        // Dump out the alerts that could not be merged into a watcher alert, organized by subsystem name
        output.append("********* Leftover Subsystem Alerts:").append("\n");
        for (Map.Entry<String, List<SubsystemAlert>> e : leftoverAlerts.entrySet()) {
            output.append("SubsystemName: ").append(e.getKey()).append("\n");
            for (SubsystemAlert alert : e.getValue()) {
                output.append(alert.getAlertId()).append(" ").append(alert.getDescription()).append("\n");
            }
            output.append("\n");
        }
        output.append("\n").append("\n");

        int ccsAlertsCount = 0;
        output.append("********* Watcher Alerts:").append("\n");
        for (Map.Entry<String, GroupAlert> e : watcherAlerts.entrySet()) {
            output.append(e.getKey()).append("\t \"").append(e.getValue().getDescription()).append("\"")
                    .append("\n");
            // Display the tags along with the values of each tag
            for(String tag : e.getValue().getTags()) {
               output.append("\t").append(tag).append(" = ").append(e.getValue().getTagValues(tag)).append("\n");
            }
            
            // Sort the subsystem alerts to make review easier in the output document
            Set<SubsystemAlert> alerts = new TreeSet<>(e.getValue().getSubsystemAlerts());
            ccsAlertsCount += alerts.size();
            for (SubsystemAlert alert : alerts) {
                output.append("\t\t").append(alert.getFullAlertId()).append("\n");
            }
            output.append("\n");
        }
        output.append("Watcher Alerts count: ").append(watcherAlerts.size()).append("\n");
        output.append("CCS Alerts count: ").append(ccsAlertsCount).append("\n");

        if (!ignored.isEmpty()) {
            output.append("\nIgnored Lines:\n").append(ignored);
        }

        // Used to make sure all the patterns are actually used
        Set<String> allThePatterns = new HashSet<>();
        // Every pattern name is collected here, and each one that produced a group is removed
        // below, leaving the patterns that no registered alert matched.
        for (Mapping.PatternPlus patternPlus : mapping.getPatternList()) {
            allThePatterns.add(patternPlus.getPatternName());
        }

        output.append("\n");
        // Generate the beginning of a configuration listing the watcher alerts
        output.append("- classname: CameraAlert")
                .append("\n");
        output.append("  configs:")
                .append("\n");

        // Emits one config entry per group with its finalised description and the camera's CSC
        // name.
        for (Map.Entry<String, GroupAlert> e : watcherAlerts.entrySet()) {
            output.append("  - name: ").append(e.getKey()).append("\n");
            output.append("    description: ").append(e.getValue().getDescription()).append("\n");
            output.append("    camera: ").append(camera.getCscName()).append("\n");
            allThePatterns.remove(e.getKey());
        }

        output.append("\nUnused Patterns: \n");
        for (String pattern : allThePatterns) {
            output.append(pattern).append("\n");
        }

        return output.toString();
    }
}
