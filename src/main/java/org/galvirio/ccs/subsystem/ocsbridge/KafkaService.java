/*
 * Republishes telemetry from status messages to Kafka through Avro records. build() loads the
 * routing table and SAL schemas, creates the publication namespace and one publication window per
 * configured window definition, registers the listeners, and schedules the window drains, a 1 s
 * heartbeat and a 5 s statistics task. postInit() then registers any missing topics on the bridge.
 * Status values from relevant agents are routed to the window that owns their topic, and each
 * window hands batches back to publishRecords. publishRecords fills per-topic accumulators under
 * dataProcessingLock, and processKafkaProxyData swaps them out and writes them to InfluxDB.
 * Setting isShuttingDown stops both intake and publication.
 */
package org.galvirio.ccs.subsystem.ocsbridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.galvirio.ccs.ConfigurationListener;
import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.kafka.avro.KafkaBridge;
import org.galvirio.ccs.camera.kafka.avro.RequestResult;
import org.galvirio.ccs.camera.kafka.avro.Topic;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.InfluxDbClientService;
import org.galvirio.sal.kafka.SALKafkaHashTable;
import org.galvirio.sal.kafka.SALKafkaPrivateFields;

/**
 * Subscribes to telemetry published by other subsystems and republishes it to
 * Kafka using the SAL Avro schemas.
 */
public class KafkaService extends Subsystem implements HasLifecycle,
        DataProviderDictionaryService.DataProviderDictionaryListener, StatusMessageListener, ConfigurationListener {

    private static final Logger LOG = Logger.getLogger(KafkaService.class.getName());
    /**
     * Used both to schedule every window's drain and to seed lastPeriodMillisByTask with 5000 ms,
     * so the two must agree.
     */
    private static final long DEFAULT_WINDOW_PERIOD_SECONDS = 5;

    /**
     * The top-level agent, used only to reach its messaging layer for the status-message
     * subscription.
     */
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem agent;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private DataProviderDictionaryService dpdService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    protected AgentPeriodicTaskService periodicTaskService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private ConfigurationService configurationService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private InfluxDbClientService influxDbClientService;
    /**
     * Child bridge handed to the publication namespace; every publish and topic registration goes
     * through it.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN, pathFilter = "salKafkaBridge")
    private KafkaBridge salKafkaBridge;

    /**
     * Its CSC name, read once in build(), fixes the topic prefix, schema set, hash table and
     * heartbeat topic, so later changes have no effect.
     */
    @ConfigurationParameter(category = "build")
    private volatile Camera device = Camera.MAIN_CAMERA;
    private String cscName;

    /**
     * Maps an agent/key path to a publication route; an agent's paths are only routed once
     * ensureAgentProcessed has succeeded for that agent.
     */
    private TrendingMapRouter router;
    private PublicationNamespace salNamespace;
    private final List<PublicationWindow> windows = new ArrayList<>();
    /**
     * Written only in buildWindows and read from the status-message callback; a topic absent here
     * is silently dropped.
     */
    private final Map<String, PublicationWindow> windowByFullTopic = new ConcurrentHashMap<>();

    /**
     * Last per-window period we actually applied, so that configuration events
     * that leave a window's period unchanged are ignored. Keyed by the window's
     * scheduling-task name.
     */
    private final Map<String, Long> lastPeriodMillisByTask = new ConcurrentHashMap<>();

    private SALKafkaHashTable salHashTable;
    /**
     * Sequence number shared by all topics, starting at 1 and taken atomically per record, so
     * concurrently draining windows never reuse a value.
     */
    private final AtomicInteger salSeqNum = new AtomicInteger(1);
    private final Object topicRegistrationLock = new Object();
    /**
     * Copy-on-write because dictionary events modify it while status callbacks and the query
     * commands iterate it.
     */
    private final Set<AgentInfo> relevantAgentInfo = new CopyOnWriteArraySet<>();
    private Schema heartbeatSchema;

    /**
     * Set once the agent begins shutting down. Checked in the
     * {@code StatusMessageListener} callback and in
     * {@link #publishRecords}, so events arriving mid-shutdown are dropped
     * instead of being enqueued or published.
     */
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);

    public KafkaService() {
        super("kafka-service", AgentInfo.AgentType.SERVICE);
    }

    @Override
    public void build() {
        // build() must run in this order: the router is loaded before its topic names are read,
        // the schemas and hash table exist before the namespace can fill records, and the windows
        // exist before listeners can deliver events.
        cscName = device.getCscName();

        router = new TrendingMapRouter(cscName);
        router.load();

        Set<String> shortNames = router.getTopicShortNames();
        SalSchemaProvider schemaProvider = new SalSchemaProvider(cscName);
        Map<String, Schema> salSchemas = schemaProvider.loadSalSchemas(shortNames);
        schemaProvider.verifySalRouting(salSchemas, router.getFieldsByTopic());

        salHashTable = SALKafkaHashTable.read(cscName);
        // The namespace prefixes short topic names with "lsst.sal.<csc>" and calls
        // fillSalPrivateFields for each record it builds.
        salNamespace = new PublicationNamespace("lsst.sal." + cscName, salSchemas,
                this::fillSalPrivateFields, salKafkaBridge);
        heartbeatSchema = buildHeartbeatSchema();

        buildWindows();

        // Listeners are added only after buildWindows, so windowByFullTopic is complete before any
        // status event is routed.
        dpdService.addDataProviderDictionaryListener(this);
        configurationService.addConfigurationListener(this);
        agent.getMessagingAccess().addStatusMessageListener(this);

        // Start the windows and schedule the statistics and heartbeat tasks in the
        // build phase. configurationChanged drives any runtime period changes.
        for (PublicationWindow w : windows) {
            w.start();
        }
        // Fixed rate, 5 s: each run reports what publishRecords accumulated since the previous
        // run.
        periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask("kafka-influx-statistics", this::processKafkaProxyData)
                .withIsFixedRate(true)
                .withPeriod(Duration.ofSeconds(5)));
        // The heartbeat runs once per second straight through publishRecords, bypassing the
        // windows.
        periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask("kafka-heartbeat", this::publishHeartBeat)
                .withIsFixedRate(true)
                .withPeriod(Duration.ofSeconds(1)));
    }

    private void buildWindows() {
        Properties buildProperties = configurationService.getBuildProperties();
        List<PublicationWindowManager.WindowDef> defs = PublicationWindowManager.parseWindowDefs(buildProperties);
        List<String> allTopics = new ArrayList<>(salNamespace.allFullTopicNames());
        // Every full topic name of the namespace is offered to assignTopics; topics left out of
        // every window's list are never published.
        Map<String, List<String>> assignment = PublicationWindowManager.assignTopics(defs, allTopics);

        // Windows publish through this sink, so the shutdown check and the statistics in
        // publishRecords apply to every drained batch.
        PublicationWindow.RecordSink sink =
                (ns, fullTopicName, schema, records) -> publishRecords(ns, fullTopicName, schema, records);

        for (PublicationWindowManager.WindowDef def : defs) {
            // The task name is the key for both getPeriodicTaskPeriod and lastPeriodMillisByTask;
            // for a window named "fast" it is "kafka-publish/fast".
            String taskName = "kafka-publish/" + def.name;
            // Start accumulating (publishImmediately = false). Whether the window is
            // immediate-or-accumulate is decided by its period in configurationChanged
            // (<= 0 ms means immediate), not by name here.
            PublicationWindow window = new PublicationWindow(def.name, taskName, false, sink);
            windows.add(window);
            for (String fullTopic : assignment.get(def.name)) {
                // If a topic appears under several definitions, the window whose definition comes
                // later in defs owns it, because put overwrites.
                windowByFullTopic.put(fullTopic, window);
            }
            // Seed with the default period so a reconfiguration to the same period is
            // recognised as a no-op rather than re-applied.
            lastPeriodMillisByTask.put(taskName, DEFAULT_WINDOW_PERIOD_SECONDS * 1000L);
            // Schedule the window's drain in the build phase; only its period is
            // driven at runtime (configurationChanged).
            periodicTaskService.scheduleAgentPeriodicTask(new AgentPeriodicTask(taskName, window::drain)
                    .withIsFixedRate(true)
                    .withPeriod(Duration.ofSeconds(DEFAULT_WINDOW_PERIOD_SECONDS)));
        }
    }

    @Override
    public void postInit() {
        // Holds topicRegistrationLock so registration cannot interleave with another
        // registerTopics call under the same lock.
        synchronized (topicRegistrationLock) {
            List<String> topics = new ArrayList<>(salNamespace.allFullTopicNames());
            // The heartbeat topic has no SAL schema in the namespace, so it is appended here
            // explicitly.
            topics.add("lsst.sal." + cscName + ".heartbeat");
            registerTopics(salNamespace, topics);
        }
    }

    /**
     * Registers {@code fullTopicNames} that are not yet known on the Kafka
     * bridge of the given namespace.
     */
    private void registerTopics(PublicationNamespace ns, List<String> fullTopicNames) {
        // Failing to list existing topics throws and aborts postInit, whereas a failed
        // registration of a single topic is only logged and the loop continues.
        KafkaBridge bridge = ns.getBridge();
        List<String> registeredTopics;
        try {
            registeredTopics = bridge.listTopics();
            LOG.log(Level.INFO, "Established connection to Kafka Bridge for {0}.\nExisting topics: {1}",
                    new Object[]{ns.getNamespace(), registeredTopics});
        } catch (Exception e) {
            throw new RuntimeException("Could not fetch list of registered topics for " + ns.getNamespace(), e);
        }
        for (String fullTopicName : fullTopicNames) {
            if (registeredTopics.contains(fullTopicName)) {
                continue;
            }
            // The last dot splits a full name: "lsst.sal.X.foo" becomes topic "foo" in namespace
            // "lsst.sal.X".
            int lastDot = fullTopicName.lastIndexOf('.');
            Topic topic = new Topic(fullTopicName.substring(lastDot + 1),
                    fullTopicName.substring(0, lastDot));
            try {
                if (!bridge.registerKafkaTopic(topic)) {
                    LOG.log(Level.WARNING, "Failed to register topic {0}", fullTopicName);
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to register topic " + fullTopicName, ex);
            }
        }
    }

    @Override
    public void onStatusMessage(StatusMessage msg) {
        if (isShuttingDown.get()) {
            // The agent is shutting down: drop the event instead of enqueueing it.
            return;
        }
        // Only StatusSubsystemData from agents in relevantAgentInfo pass; all other status traffic
        // is ignored.
        if (!(msg instanceof StatusSubsystemData) || !relevantAgentInfo.contains(msg.getOriginAgentInfo())) {
            return;
        }
        String agentName = msg.getOriginAgentInfo().getName();
        KeyValueDataList kvdl = ((StatusSubsystemData) msg).getEncodedData();
        for (KeyValueData d : kvdl) {
            // Route lookup keys are agent-qualified; key "temp" from agent "hex" becomes
            // "hex/temp".
            String fullPath = agentName + "/" + d.getKey();
            Object value = d.getValue();

            // A "state" key whose value is "OFF_LINE" is skipped and never published; any other
            // state value is routed as usual.
            if (fullPath.endsWith("/state") && value instanceof String && value.equals("OFF_LINE")) {
                continue;
            }

            PublicationRoute route = router.routeForPath(fullPath);
            if (route == null) {
                continue;
            }

            // The item carries the value's own CCS timestamp in epoch milliseconds, not the time
            // it was received.
            long timestamp = d.getCCSTimeStamp().getUTCInstant().toEpochMilli();
            routeToWindow(salNamespace, route, value, timestamp);
        }
    }

    /**
     * Assembles a {@link PublicationWindow.Item} for one routed value and
     * enqueues it on the window owning its topic, if any.
     */
    private void routeToWindow(PublicationNamespace ns, PublicationRoute route, Object value, long timestamp) {
        // A route whose topic has no loaded schema is dropped here, before any window lookup.
        if (ns.schemaForShortName(route.getTopicShortName()) == null) {
            return;
        }
        String fullTopic = ns.fullTopicName(route.getTopicShortName());
        PublicationWindow window = windowByFullTopic.get(fullTopic);
        // The item is queued for the window's next drain, or published at once if the window is in
        // immediate mode.
        if (window != null) {
            window.enqueue(new PublicationWindow.Item(ns, route, value, timestamp));
        }
    }

    @Override
    public void shutdown() {
        // Stop accepting new status events first, before any window is torn down.
        isShuttingDown.set(true);
        for (PublicationWindow w : windows) {
            w.stop();
        }
    }

    private void fillSalPrivateFields(GenericRecord record, String shortName) {
        // The revision code is looked up by "<csc>.<shortName>" and combined with the next
        // sequence number into the private fields.
        String revCode = salHashTable.getRevCode(cscName + "." + shortName);
        Map<String, Object> privateFields =
                SALKafkaPrivateFields.compute(cscName, salSeqNum.getAndIncrement(), revCode);
        for (Map.Entry<String, Object> e : privateFields.entrySet()) {
            // Each computed private field is written into the record by name, so the record's
            // schema must declare those fields.
            record.put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void dataProviderDictionaryUpdate(DataProviderDictionaryService.DataProviderDictionaryEvent evt) {
        AgentInfo ai = evt.getAgentInfo();

        // ADDED events go through the candidate and router checks; REMOVED events drop the agent;
        // any other event type is ignored.
        if (evt.getEventType() == DataProviderDictionaryService.DataProviderDictionaryEvent.EventType.ADDED) {
            addRelevantAgent(ai);
        } else if (evt.getEventType() == DataProviderDictionaryService.DataProviderDictionaryEvent.EventType.REMOVED) {
            relevantAgentInfo.remove(ai);
        }
    }

    private void addRelevantAgent(AgentInfo ai) {
        // An agent becomes relevant only if it is a candidate and the router processes it
        // successfully; a false result from ensureAgentProcessed leaves it out.
        if (SalSchemaProvider.isCandidate(ai)) {
            if (!router.ensureAgentProcessed(ai)) {
                return;
            }
            LOG.log(Level.INFO, "Agent {0} is relevant for telemetry publication", ai.getName());
            relevantAgentInfo.add(ai);
        }
    }

    @Override
    public void configurationChanged(ConfigurationInfo newInfo, ConfigurationInfo oldInfo,
            ConfigurationOperation op) {
        // This fires for every configuration change, including ones unrelated to
        // publication. Reapply a window's period only when it actually differs
        // from what we last applied.
        //
        // Each window is its own AgentPeriodicTask, so read that task's current
        // period (getPeriodicTaskPeriod) and compare against the last one this
        // listener applied (lastPeriodMillisByTask).
        //
        // A window whose period is non-positive is switched to IMMEDIATE mode;
        // a positive period accumulates for the whole cycle.
        for (PublicationWindow window : windows) {
            long periodMillis;
            try {
                // A task whose period cannot be read is skipped without updating
                // lastPeriodMillisByTask, so it is checked again on the next change.
                periodMillis = periodicTaskService.getPeriodicTaskPeriod(window.getTaskName()).toMillis();
            } catch (RuntimeException ex) {
                continue;   // period not available for this window's task
            }
            Long previous = lastPeriodMillisByTask.get(window.getTaskName());
            // Comparison unboxes the Long; previous is null only for a task name never seeded,
            // which counts as a change.
            if (previous != null && previous == periodMillis) {
                continue;   // period unchanged
            }
            lastPeriodMillisByTask.put(window.getTaskName(), periodMillis);
            // Worked case: seeded at 5000, set to 0: previous 5000 differs, so 0 is stored and
            // immediate is true; the window was accumulating, so its accumulator is flushed first.
            // Set to 2000 later: back to ACCUMULATE with no flush.
            boolean immediate = periodMillis <= 0;
            boolean wasImmediate = window.isPublishImmediately();
            // Only the accumulate-to-immediate transition flushes; going back to accumulate keeps
            // whatever immediate mode left in the window.
            boolean flushed = immediate && !wasImmediate;
            if (flushed) {
                // Becoming immediate: publish what was accumulated so far.
                window.flushAccumulator();
            }
            // Only the mode changes here; the drain task's schedule is handled by the periodic
            // task service, not by this listener.
            window.setPublishImmediately(immediate);
            LOG.log(Level.INFO, "Publication window ''{0}'' period {1} -> {2} ms: mode {3}{4}.",
                    new Object[]{window.getName(), previous, periodMillis,
                        immediate ? "IMMEDIATE" : "ACCUMULATE",
                        immediate != wasImmediate ? " (was " + (wasImmediate ? "IMMEDIATE" : "ACCUMULATE") + ")"
                                + (flushed ? " — flushed accumulator" : "")
                                : ""});
        }
    }

    private Schema buildHeartbeatSchema() {
        // Record "heartbeat" in namespace "lsst.sal.<csc>" with a long timestamp and a boolean
        // isAlive, matching the heartbeat topic registered in postInit.
        Schema schema = Schema.createRecord("heartbeat", null, "lsst.sal." + cscName, false);
        Schema.Field ts = new Schema.Field("timestamp", Schema.create(Schema.Type.LONG), null, null);
        Schema.Field alive = new Schema.Field("isAlive", Schema.create(Schema.Type.BOOLEAN), null, null);
        schema.setFields(List.of(ts, alive));
        return schema;
    }

    private void publishHeartBeat() {
        GenericRecord record = new GenericData.Record(heartbeatSchema);
        // Wall-clock milliseconds; no SAL private fields are added to heartbeat records.
        record.put("timestamp", System.currentTimeMillis());
        record.put("isAlive", true);
        publishRecords(salNamespace, "lsst.sal." + cscName + ".heartbeat", heartbeatSchema,
                Collections.singletonList(record));
    }

    /**
     * Publishes a list of {@link GenericRecord}s via the bridge of the given
     * namespace and records the publication statistics in the data accumulators.
     *
     * @param ns
     * @param fullTopicName
     * @param schema
     * @param records
     */
    private void publishRecords(PublicationNamespace ns, String fullTopicName,
            Schema schema, List<GenericRecord> records) {
        // An empty batch causes no bridge call and adds nothing to the statistics.
        if (isShuttingDown.get() || records.isEmpty()) {
            return;
        }
        // The publish is synchronous; its result supplies the elapsed time, record counts and
        // request size.
        RequestResult result = ns.getBridge().publishRecordsForSchema(fullTopicName, schema, records);
        if (influxDbClientService != null && influxDbClientService.isEnabled()) {
            // The lock makes the four map updates atomic with respect to the swap in
            // processKafkaProxyData, so a topic key is never in one map without the others.
            synchronized (dataProcessingLock) {
                int lastDot = fullTopicName.lastIndexOf('.');
                // Statistics are keyed "namespace/topic": "lsst.sal.X.foo" becomes
                // "lsst.sal.X/foo", which processKafkaProxyData splits again.
                String topicName = fullTopicName.substring(0, lastDot) + "/" + fullTopicName.substring(lastDot + 1);
                timeAccumMap.computeIfAbsent(topicName, (n) -> new DataAccumulator()).accumulate(result.getTimeInMillis());
                nRecordsAccumMap.computeIfAbsent(topicName, (n) -> new DataAccumulator()).accumulate(result.getNumberOfRecords());
                nRecordsPublishedAccumMap.computeIfAbsent(topicName, (n) -> new DataAccumulator()).accumulate(result.getNumberOfRecordsPublished());
                sizeAccumMap.computeIfAbsent(topicName, (n) -> new DataAccumulator()).accumulate(result.getRequestSize());
            }
        }
    }

    private final Map<String, DataAccumulator> timeAccumMap = new ConcurrentHashMap<>();
    private final Map<String, DataAccumulator> nRecordsAccumMap = new ConcurrentHashMap<>();
    private final Map<String, DataAccumulator> nRecordsPublishedAccumMap = new ConcurrentHashMap<>();
    private final Map<String, DataAccumulator> sizeAccumMap = new ConcurrentHashMap<>();
    /**
     * Static, so this lock is shared by every instance of the class.
     */
    private static final Object dataProcessingLock = new Object();

    /**
     * Running sum, count and maximum of one statistic; for inputs 2 and 6 the average is 4, the
     * maximum 6 and the total 8.
     */
    private class DataAccumulator {

        private volatile double accum = 0.0;
        /**
         * Starts at the lowest finite double so the first value always becomes the maximum,
         * negatives included.
         */
        private volatile double max = -Double.MAX_VALUE;
        private volatile int counter = 0;

        public synchronized void accumulate(double value) {
            accum += value;
            counter++;
            if (value > max) {
                max = value;
            }
        }

        public double getAverageValue() {
            // With no samples the average is NaN rather than a division by zero.
            return counter > 0 ? accum / counter : Double.NaN;
        }

        public double getMaxValue() {
            // NaN when empty, so the initial sentinel is never reported as a real maximum.
            return counter > 0 ? max : Double.NaN;
        }

        public double getTotalValue() {
            return accum;
        }

        public int getCounts() {
            return counter;
        }
    }

    /**
     * Runs every 5 s and returns early when InfluxDB is absent or disabled, in which case
     * publishRecords accumulates nothing either.
     */
    private void processKafkaProxyData() {
        if (influxDbClientService == null || !influxDbClientService.isEnabled()) {
            return;
        }
        Map<String, DataAccumulator> oldTimeAccumMap;
        Map<String, DataAccumulator> oldNRecordsAccumMap;
        Map<String, DataAccumulator> oldSizeAccumMap;
        Map<String, DataAccumulator> oldNRecordsPublishedAccumMap;
        // Copy then clear under the lock, so publishes arriving during the write start new
        // accumulators and no sample is counted twice or lost.
        synchronized (dataProcessingLock) {
            oldTimeAccumMap = new HashMap<>(timeAccumMap);
            oldNRecordsAccumMap = new HashMap<>(nRecordsAccumMap);
            oldSizeAccumMap = new HashMap<>(sizeAccumMap);
            oldNRecordsPublishedAccumMap = new HashMap<>(nRecordsPublishedAccumMap);
            timeAccumMap.clear();
            nRecordsAccumMap.clear();
            sizeAccumMap.clear();
            nRecordsPublishedAccumMap.clear();
        }
        BatchPoints bp = influxDbClientService.createBatchPoints();
        // The time map's keys drive the loop; the other maps hold the same keys because
        // publishRecords always fills all four together.
        for (String fullTopicName : oldTimeAccumMap.keySet()) {
            // Each point is stamped with the time of this run, not with the times of the
            // publications it summarizes.
            long time = System.currentTimeMillis();
            Point.Builder pointBuilder = Point.measurement("kafka_proxy_metrics")
                    .time(time, TimeUnit.MILLISECONDS);

            DataAccumulator timing = oldTimeAccumMap.get(fullTopicName);
            pointBuilder = pointBuilder
                    .addField("publish_time_avg", timing.getAverageValue())
                    .addField("publish_time_max", timing.getMaxValue())
                    .addField("publish_count", timing.getCounts());

            DataAccumulator nRecords = oldNRecordsAccumMap.get(fullTopicName);
            pointBuilder = pointBuilder
                    .addField("expected_records_avg", nRecords.getAverageValue())
                    .addField("expected_records_max", nRecords.getMaxValue());

            DataAccumulator nPublishedRecords = oldNRecordsPublishedAccumMap.get(fullTopicName);
            pointBuilder = pointBuilder
                    .addField("publish_records_avg", nPublishedRecords.getAverageValue())
                    .addField("publish_records_max", nPublishedRecords.getMaxValue());

            DataAccumulator size = oldSizeAccumMap.get(fullTopicName);
            pointBuilder = pointBuilder
                    .addField("publish_size_avg", size.getAverageValue())
                    .addField("publish_size_max", size.getMaxValue());

            // The "namespace/topic" key splits back into its two parts, e.g. "lsst.sal.X/foo"
            // gives namespace "lsst.sal.X" and topic "foo".
            String[] split = fullTopicName.split("/");
            String topicName = split[1];
            String namespace = split[0];
            if (pointBuilder.hasFields()) {
                Point point = pointBuilder
                        .tag("namespace", namespace)
                        .tag("topic", topicName)
                        .tag(influxDbClientService.getGlobalTags())
                        .build();
                bp = bp.point(point);
            }
        }
        // Nothing is written when no point was built, for instance when no publication happened
        // during the period.
        if (!bp.getPoints().isEmpty()) {
            influxDbClientService.write(bp);
        }
    }

    @Command(type = Command.CommandType.QUERY)
    public String getRelevantAgents() {
        // Names are space-separated with a trailing space; the result is the empty string when no
        // agent is relevant.
        String result = "";
        for (AgentInfo ai : relevantAgentInfo) {
            result += ai.getName() + " ";
        }
        return result;
    }

    @Command(type = Command.CommandType.QUERY)
    public boolean isAgentRelevant(String agentName) {
        // Matches by agent name only, returning true at the first relevant agent with that name.
        for (AgentInfo ai : relevantAgentInfo) {
            if (ai.getName().equals(agentName)) {
                return true;
            }
        }
        return false;
    }

}
