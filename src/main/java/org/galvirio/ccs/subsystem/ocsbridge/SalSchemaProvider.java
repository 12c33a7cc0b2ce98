package org.galvirio.ccs.subsystem.ocsbridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avro.Schema;
import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * Loads the Avro schemas of a CSC's publication topics from the classpath:
 * the {@code lsst.sal.<csc>} tsvm schemas ({@code /avro/<csc>_<topic>.avsc}) and
 * the {@code lsst.<csc>} sal-xml schemas ({@code /avro/<csc>/<topic>.avsc}).
 * <p>
 * It also verifies that every routed field is present in its topic's tsvm
 * schema, throwing {@link IllegalStateException} otherwise, so a routing-vs-schema
 * skew fails {@code build()} rather than surfacing as a runtime publish failure.
 */
class SalSchemaProvider {

    private static final Logger LOG = Logger.getLogger(SalSchemaProvider.class.getName());

    private final String cscName;

    SalSchemaProvider(String cscName) {
        this.cscName = cscName;
    }

    /**
     * Loads the new tsvm schemas for the given topic short names, from
     * {@code avro/<csc>_<topic>.avsc}.
     *
     * @throws IllegalStateException if any declared topic lacks its tsvm schema.
     */
    Map<String, Schema> loadSalSchemas(Set<String> shortNames) {
        // A LinkedHashMap keeps the order in which the short names were iterated.
        Map<String, Schema> schemas = new LinkedHashMap<>();
        for (String shortName : shortNames) {
            // The first missing schema throws, so no partially filled map is returned.
            schemas.put(shortName, parse("/avro/" + cscName + "_" + shortName + ".avsc",
                    "lsst.sal." + cscName + " topic '" + shortName + "'"));
        }
        LOG.log(Level.INFO, "Loaded {0} lsst.sal.{1} tsvm schemas.", new Object[]{schemas.size(), cscName});
        return schemas;
    }

    /**
     * Loads the pre-generated sal-xml schemas ({@code lsst.<csc>}, the old
     * namespace) for the given topic short names, from
     * {@code avro/<csc>/<topic>.avsc}.
     *
     * @throws IllegalStateException if any declared topic lacks its sal-xml schema.
     */
    Map<String, Schema> loadOldSchemas(Set<String> shortNames) {
        Map<String, Schema> schemas = new LinkedHashMap<>();
        for (String shortName : shortNames) {
            // Same failure rule as loadSalSchemas, but resolved from the per-CSC subdirectory.
            schemas.put(shortName, parse("/avro/" + cscName + "/" + shortName + ".avsc",
                    "lsst." + cscName + " topic '" + shortName + "'"));
        }
        LOG.log(Level.INFO, "Loaded {0} lsst.{1} sal-xml schemas.", new Object[]{schemas.size(), cscName});
        return schemas;
    }

    /**
     * Asserts the routing map and the tsvm schemas agree. A drift throws
     * {@link IllegalStateException}:
     * <ul>
     *   <li>a routed topic with no schema in the loaded set; or</li>
     *   <li>a routed field absent from its topic's tsvm schema.</li>
     * </ul>
     *
     * @param salSchemas   the loaded tsvm schemas, keyed by short name
     * @param routedFields each routed topic short name → the field names it routes
     */
    void verifySalRouting(Map<String, Schema> salSchemas, Map<String, Set<String>> routedFields) {
        for (Map.Entry<String, Set<String>> e : routedFields.entrySet()) {
            // A routed topic absent from the loaded set fails at build.
            Schema schema = salSchemas.get(e.getKey());
            if (schema == null) {
                throw new IllegalStateException("Routing produced lsst.sal." + cscName + " topic '" + e.getKey()
                        + "' with no tsvm schema. Routing-vs-jar skew.");
            }
            // Only field presence is checked, not field types.
            for (String field : e.getValue()) {
                if (schema.getField(field) == null) {
                    throw new IllegalStateException("Topic '" + e.getKey() + "': routed field '" + field
                            + "' is absent from the lsst.sal." + cscName + " tsvm schema. Routing-vs-jar skew.");
                }
            }
        }
        LOG.log(Level.INFO, "Verified lsst.sal.{0} routing against {1} tsvm schemas.",
                new Object[]{cscName, salSchemas.size()});
    }

    private Schema parse(String resource, String what) {
        // A leading '/' makes the path absolute on the classpath. A null resource is allowed in
        // try-with-resources and is not closed.
        try (InputStream in = SalSchemaProvider.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No schema for " + what + " (expected resource "
                        + resource + ").");
            }
            // Avro parse failures are unchecked and pass through unchanged. Only IOException is
            // wrapped.
            return new Schema.Parser().parse(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Failed reading schema " + resource, ex);
        }
    }

    static boolean isCandidate(AgentInfo ai) {
        // Enum compareTo follows declaration order, so only agent types declared after CONSOLE
        // qualify.
        return ai.getType().compareTo(AgentInfo.AgentType.CONSOLE) > 0;
    }

}
