package org.galvirio.ccs.subsystem.ocsbridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * Routes the values agents publish to the fields of a CSC's topics, as the resource
 * {@code /routing/<csc>.map} says, one route a line: {@code <agent>/<path> -> <topic>.<field>}
 * (blank lines and lines starting with {@code #} are skipped).
 */
class TrendingMapRouter {

    private final String cscName;
    private final Map<String, PublicationRoute> routes = new LinkedHashMap<>();

    TrendingMapRouter(String cscName) {
        this.cscName = cscName;
    }

    void load() {
        String resource = "/routing/" + cscName + ".map";
        try (InputStream in = TrendingMapRouter.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No routing map for " + cscName + " (expected resource " + resource + ").");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null;) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s*->\\s*");
                int dot = parts.length == 2 ? parts[1].lastIndexOf('.') : -1;
                if (dot <= 0) {
                    throw new IllegalStateException("Bad route in " + resource + ": " + line);
                }
                routes.put(parts[0], new PublicationRoute(parts[1].substring(0, dot), parts[1].substring(dot + 1)));
            }
        } catch (IOException x) {
            throw new IllegalStateException("Failed reading " + resource, x);
        }
    }

    Set<String> getTopicShortNames() {
        return getFieldsByTopic().keySet();
    }

    /** The routed fields of each topic. */
    Map<String, Set<String>> getFieldsByTopic() {
        Map<String, Set<String>> fields = new LinkedHashMap<>();
        for (PublicationRoute r : routes.values()) {
            fields.computeIfAbsent(r.getTopicShortName(), k -> new LinkedHashSet<>()).add(r.getFieldName());
        }
        return fields;
    }

    /** The route of a value by its full path {@code <agent>/<path>}, or null. */
    PublicationRoute routeForPath(String fullPath) {
        return routes.get(fullPath);
    }

    /** Whether some value of the agent is routed. */
    boolean ensureAgentProcessed(AgentInfo agent) {
        String prefix = agent.getName() + "/";
        return routes.keySet().stream().anyMatch(p -> p.startsWith(prefix));
    }
}
