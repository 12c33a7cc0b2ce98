package org.galvirio.ccs.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;

/**
 * The agent's client of the InfluxDB time-series database, at the URL of the bootstrap property
 * {@code org.galvirio.ccs.influxdb.url} (with {@code .user}, {@code .password} and
 * {@code .database}, default {@code ccs}). With no URL it is disabled, and keeps the points
 * written to it instead.
 */
public class InfluxDbClientService implements AgentService {

    private final Agent agent;
    private final Properties properties = BootstrapResourceUtils.getBootstrapSystemProperties();
    private InfluxDB influxDB;
    private volatile List<Point> lastPoints = new ArrayList<>();

    public InfluxDbClientService(Agent agent) {
        this.agent = agent;
    }

    public boolean isEnabled() {
        return properties.getProperty("org.galvirio.ccs.influxdb.url") != null;
    }

    /** An empty batch for the configured database. */
    public BatchPoints createBatchPoints() {
        return BatchPoints.database(properties.getProperty("org.galvirio.ccs.influxdb.database", "ccs")).build();
    }

    /**
     * The tags every point of this agent carries: {@code writer}, the agent that wrote it (a point
     * may describe another agent under its own {@code agent} tag).
     */
    public Map<String, String> getGlobalTags() {
        return Map.of("writer", agent.getName());
    }

    public synchronized void write(BatchPoints points) {
        lastPoints = new ArrayList<>(points.getPoints());
        if (!isEnabled()) {
            return;
        }
        if (influxDB == null) {
            String url = properties.getProperty("org.galvirio.ccs.influxdb.url");
            String user = properties.getProperty("org.galvirio.ccs.influxdb.user", "");
            influxDB = user.isEmpty() ? InfluxDBFactory.connect(url)
                    : InfluxDBFactory.connect(url, user, properties.getProperty("org.galvirio.ccs.influxdb.password", ""));
        }
        influxDB.write(points);
    }

    /** The points of the last batch written. */
    public List<Point> getLastPoints() {
        return lastPoints;
    }
}
