/*
 * Counts bus messages per bus, origin agent and message type, collects per-stage timing and size
 * statistics for them, and publishes these each minute to InfluxDB together with a count of
 * connected agents by type. It also logs timing reports for status messages and for whole command
 * exchanges, and raises a cluster-split alert when several agents leave at once. Bus
 * pre-processors hand each message to a scheduler, which puts a task on the current per-bus queue.
 * A worker thread per queue runs processBusMessage, which updates shared static maps under
 * counterLock. A periodic task swaps in fresh maps, queues and workers, waits for the old workers
 * to drain, then writes the old maps out.
 */
package org.galvirio.ccs.subsystem.cluster.monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandMessage;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandReply;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.LogMessage;
import org.galvirio.ccs.bus.messages.StatusHeartBeat;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.BusMessagePreProcessor;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.InfluxDbClientService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.imagehandling.data.ImageHeaderKeywords;
import org.galvirio.ccs.utilities.scheduler.Scheduler;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Lifecycle order matters: build registers the periodic task, the three pre-processors and the
 * alert. postInit and start each call resetCounters, so workers and queues exist before messages
 * are handed over. start also adds this object as a presence listener, and shutdown removes it.
 */
public class BusTrafficMonitor implements HasLifecycle, AgentPresenceListener {

    /**
     * Guards the swap of the statistics maps and queues in resetCounters, the queuing of each
     * message and every update made by processBusMessage, so a message's counter and its
     * accumulators always land in the same map generation, and no message is queued behind the
     * marker that retires a worker.
     */
    private static final Object counterLock = new Object();
    /**
     * Three separate loggers, so InfluxDB writes, per-message timing reports and agent presence
     * events can each be set to their own level.
     */
    private static final Logger LOG_INFLUX = Logger.getLogger(BusTrafficMonitor.class.getName() + ".influx");
    private static final Logger LOG_MSG = Logger.getLogger(BusTrafficMonitor.class.getName() + ".messages");
    private static final Logger LOG_APL = Logger.getLogger(BusTrafficMonitor.class.getName() + ".apl");
    /**
     * Raised at WARNING when two or more agents disconnect together, and at NOMINAL once every
     * recorded agent has reconnected.
     */
    private static final Alert CLUSTER_SPLIT_ALERT = new Alert("clusterSplit", "Alert raised when the CCS cluster splits");

    /**
     * Used for the periodic task service, for registering the bus pre-processors and for the
     * presence manager that lists connected agents.
     */
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;

    @LookupField(strategy = LookupField.Strategy.TREE)
    InfluxDbClientService influxDbClientService;

    @LookupField(strategy = LookupField.Strategy.TREE)
    AlertService alertService;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentPropertiesService agentPropertiesService;

    /**
     * Holds open command exchanges keyed by correlation id. A request adds an entry, an ack is
     * attached to it, and a nack or result removes and logs it. Requests that never get a final
     * reply stay in the map. All access synchronizes on the map itself.
     */
    private static final HashMap<UUID, CommandMsg> commands = new HashMap<>();
    /**
     * These stay null until the first resetCounters call. Each later call replaces all three with
     * fresh queues.
     */
    private static BlockingQueue<Runnable> statusQueue = null;
    private static BlockingQueue<Runnable> commandQueue = null;
    private static BlockingQueue<Runnable> logQueue = null;
    /**
     * These are the workers draining the current queues. resetCounters joins the previous set
     * after starting new ones.
     */
    private Thread statusThread;
    private Thread commandThread;
    private Thread logThread;

    private final CommandBusCounterListener commandBusListener = new CommandBusCounterListener();

    private final StatusBusCounterListener statusBusListener = new StatusBusCounterListener();

    private final LogBusCounterListener logBusListener = new LogBusCounterListener();

    /* Used to process the messages as they are received without impacting the processing
    * done by the Bus.
     */
    private final Scheduler messageScheduler = new Scheduler("Message processing scheduler", 1);

    /**
     * Any clear request for an alert registered with this handler is accepted.
     */
    private final ClearAlertHandler alwaysClear = new ClearAlertHandler() {
        @Override
        public ClearAlertCode canClearAlert(final Alert alert, final AlertState state) {
            return ClearAlertCode.CLEAR_ALERT;
        }
    };

    /**
     * The 60-second period sets the length of each statistics interval published by
     * resetCounterAndPublish.
     */
    public void build() {
        AgentPeriodicTask resetCounterAndPublish = new AgentPeriodicTask("busTrafficStatsUpdate",
                () -> this.resetCounterAndPublish()).withPeriod(Duration.ofSeconds(60));
        agent.getAgentService(AgentPeriodicTaskService.class).scheduleAgentPeriodicTask(resetCounterAndPublish);

        agent.getMessagingAccess().addBusMessagePreProcessor(commandBusListener);
        agent.getMessagingAccess().addBusMessagePreProcessor(logBusListener);
        agent.getMessagingAccess().addBusMessagePreProcessor(statusBusListener);
        
        alertService.registerAlert(CLUSTER_SPLIT_ALERT, alwaysClear);
    }

    /**
     * Old thread references are taken before the swap, so the joins below wait on the retired
     * workers and not on the new ones. Each retired worker runs every task queued ahead of its
     * DoneWork marker and then exits. Those tasks update the new maps, because processBusMessage
     * reads the static map fields when it runs.
     */
    private void resetCounters() {
        Thread oldStatusThread = statusThread;
        Thread oldCommandThread = commandThread;
        Thread oldLogThread = logThread;
        synchronized (counterLock) {

            agentCountersMap = new ConcurrentHashMap<>();
            tagsAccumMap = new ConcurrentHashMap<>();
            // The markers are added only when queues already exist. The very first call has no old
            // queues to retire.
            if (statusQueue != null) {
                statusQueue.add(new DoneWork());
                commandQueue.add(new DoneWork());
                logQueue.add(new DoneWork());
            }
            statusQueue = new LinkedBlockingQueue<>();
            commandQueue = new LinkedBlockingQueue<>();
            logQueue = new LinkedBlockingQueue<>();

            statusThread = new MyQueueWorker(statusQueue);
            commandThread = new MyQueueWorker(commandQueue);
            logThread = new MyQueueWorker(logQueue);

            statusThread.start();
            commandThread.start();
            logThread.start();
        }
        // The joins must happen outside counterLock. A retiring worker still needs that lock
        // inside processBusMessage, so joining while holding it would block both threads forever.
        // An interrupt is rethrown as an unchecked RuntimeException.
        try {
            if (oldStatusThread != null) {
                oldStatusThread.join();
            }
            if (oldCommandThread != null) {
                oldCommandThread.join();
            }
            if (oldLogThread != null) {
                oldLogThread.join();
            }
        } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
        }
    }

    /**
     * Creates the first queues and workers. start then calls resetCounters again, which retires
     * these and replaces them.
     */
    @Override
    public void postInit() {
        resetCounters();
    }

    @Override
    public void start() {
        resetCounters();
        agent.getMessagingAccess().getAgentPresenceManager().addAgentPresenceListener(this);
    }

    @Override
    public void shutdown() {
        agent.getMessagingAccess().getAgentPresenceManager().removeAgentPresenceListener(this);
    }

    /**
     * Maps an agent name to the time of a disconnect involving two or more agents. The entry is
     * removed when that agent connects again. Whether the map is empty decides the alert state.
     */
    private Map<String, CCSTimeStamp> disconnectedAgents = new ConcurrentHashMap<>();

    @Override
    public void connecting(AgentInfo... agents) {
        LOG_APL.log(Level.FINE, "Connecting Agents: {0}", Arrays.asList(agents));
    }

    /**
     * Only agents recorded by disconnected are reported, so reconnections after single-agent
     * disconnects change nothing. For an agent recorded 42 seconds earlier, the warning contains
     * "name (42s)". The alert turns NOMINAL only once no recorded agent is left.
     */
    @Override
    public void connected(AgentInfo... agents) {
        LOG_APL.log(Level.FINE, "Connected Agents: {0}", Arrays.asList(agents));
        Map<String, Duration> reconnected = new HashMap<>();
        for (AgentInfo agent : agents) {
            String agentName = agent.getName();
            CCSTimeStamp ts = disconnectedAgents.remove(agentName);
            if (ts != null) {
                reconnected.put(agentName, Duration.between(ts.getUTCInstant(), CCSTimeStamp.currentTime().getUTCInstant()));
            }
        }
        if (!reconnected.isEmpty()) {
            String msg = "Reconnected agents: ";
            for (String agent : reconnected.keySet()) {
                msg = msg + agent + " (" + reconnected.get(agent).getSeconds() + "s) ";
            }
            LOG_APL.log(Level.WARNING, msg);
            if (disconnectedAgents.isEmpty()) {
                alertService.raiseAlert(CLUSTER_SPLIT_ALERT, AlertState.NOMINAL, "All missing agents have rejoined the cluster.");
            } else {
                alertService.raiseAlert(CLUSTER_SPLIT_ALERT, AlertState.WARNING, "The following agents are still missing: " + disconnectedAgents.keySet());
            }
        }
    }

    /**
     * All agents in one multi-agent disconnect share the same timestamp. A single-agent event is
     * logged at FINE and raises nothing.
     */
    @Override
    public void disconnected(AgentInfo... agents) {
        LOG_APL.log(agents.length < 2 ? Level.FINE : Level.WARNING, "Disconnecting Agent: {0}", Arrays.asList(agents));
        // Do not record disconnects of single agents
        if (agents.length >= 2) {
            alertService.raiseAlert(CLUSTER_SPLIT_ALERT, AlertState.WARNING, "These agents left the cluster: " + Arrays.asList(agents));
            CCSTimeStamp now = CCSTimeStamp.currentTime();
            for (AgentInfo agent : agents) {
                disconnectedAgents.put(agent.getName(), now);
            }
        }
    }

    /**
     * Called every 60 seconds. It captures the current maps, swaps in fresh ones, and then builds
     * one InfluxDB point per statistics key plus one agent-count point per agent type. Any
     * exception is caught and printed, so a failed publication does not propagate to the periodic
     * task.
     */
    private void resetCounterAndPublish() {
        try {
            final Map<Tags, Integer> agentCountersMapOld;
            final Map<Tags, Map<String, Accumulate>> agentTimeAccumulatorsMapOld;
            synchronized (counterLock) {
                agentCountersMapOld = agentCountersMap;
                agentTimeAccumulatorsMapOld = tagsAccumMap;
            }
            // The reset runs even when InfluxDB is disabled, so each interval's statistics are
            // dropped rather than carried into the next one. After it returns, no update can reach
            // the captured maps, because every update reads the map fields under counterLock.
            resetCounters();
            if (influxDbClientService.isEnabled()) {
                // Takes the union of keys from both maps, so each key yields a single point
                // carrying its traffic count and timing fields together.
                Set<Tags> allTags = ConcurrentHashMap.newKeySet();
                allTags.addAll(agentCountersMapOld.keySet());
                allTags.addAll(agentTimeAccumulatorsMapOld.keySet());
                BatchPoints bp = influxDbClientService.createBatchPoints();
                // One timestamp is shared by every point in the batch, so all series for an
                // interval line up.
                long time = System.currentTimeMillis();
                for (Tags tag : allTags) {
                    Point.Builder pointBuilder = Point.measurement("cluster_metrics")
                            .time(time, TimeUnit.MILLISECONDS);
                    Integer counter = agentCountersMapOld.get(tag);
                    if (counter != null) {
                        pointBuilder = pointBuilder.addField("traffic", counter);
                    }
                    Map<String, Accumulate> accumMap = agentTimeAccumulatorsMapOld.get(tag);
                    for (String key : accumMap.keySet()) {
                        Accumulate accum = accumMap.get(key);
                        // For key "transfer", an accumulator with samples adds the fields
                        // transfer_avg, transfer_max, transfer_min and transfer_tot.
                        if (accum.getCounts() > 0) {
                            pointBuilder = pointBuilder.addField(key + "_avg", accum.getAverageValue())
                                    .addField(key + "_max", accum.getMaxValue())
                                    .addField(key + "_min", accum.getMinValue())
                                    .addField(key + "_tot", accum.getTotalValue());
                        }
                    }
                    // A point with no fields is skipped.
                    if (pointBuilder.hasFields()) {
                        AgentInfo.AgentType agentType = tag.agentInfo.getType();
                        String agentName = tag.agentInfo.getName();
                        Point point = pointBuilder
                                .tag("bus", tag.bus.name())
                                .tag("agent", agentName)
                                .tag("host", tag.agentInfo.getAgentProperty("org.galvirio.ccs.agent.hostname", ""))
                                .tag("user", tag.agentInfo.getAgentProperty("org.galvirio.ccs.agent.username", ""))
                                .tag("msgType", tag.messageType)
                                .tag("type", agentType.name())
                                .tag(influxDbClientService.getGlobalTags())
                                .build();
                        LOG_INFLUX.fine("Writing to influxDb " + point);
                        bp.point(point);
                    }
                }
                // Graphical consoles keep the CONSOLE type name, while other consoles are split
                // into "script" and "shell". For example, two scripting consoles and one graphical
                // console give script=2 and CONSOLE=1.
                HashMap<String, Integer> typeCount = new HashMap<>();
                for (AgentInfo ai : agent.getMessagingAccess().getAgentPresenceManager().listConnectedAgents()) {
                    AgentInfo.AgentType type = ai.getType();
                    String typeStr = type.name();
                    if (type == AgentInfo.AgentType.CONSOLE) {
                        if (!ai.isGraphicalConsole()) {
                            typeStr = ai.isScriptingConsole() ? "script" : "shell";
                        }
                    }
                    Integer currentCount = typeCount.getOrDefault(typeStr, 0);
                    currentCount++;
                    typeCount.put(typeStr, currentCount);
                }
                for (Map.Entry<String, Integer> entry : typeCount.entrySet()) {
                    Point.Builder pointBuilder = Point.measurement("cluster_metrics").time(time, TimeUnit.MILLISECONDS);
                    pointBuilder = pointBuilder.addField("agent_count", entry.getValue());
                    if (pointBuilder.hasFields()) {
                        Point point = pointBuilder
                                .tag("type", entry.getKey())
                                .tag(influxDbClientService.getGlobalTags())
                                .build();
                        bp.point(point);
                    }
                }

                // The write happens only when the batch holds at least one point.
                if(!bp.getPoints().isEmpty()) {
                   influxDbClientService.write(bp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key for all statistics: the bus, the origin agent and a message-type string. Two messages
     * count together only when all three are equal.
     */
    private static class Tags {

        private final Bus bus;
        private final AgentInfo agentInfo;
        private final String messageType;

        Tags(Bus bus, AgentInfo agentInfo, BusMessage msg) {
            this.bus = bus;
            this.agentInfo = agentInfo;
            // Status messages use the simple class name. Command requests add the command name,
            // for example "CommandRequest-" followed by the command. Other command messages use
            // the class name alone. Log messages add logger name and level. Any other type throws,
            // and processBusMessage catches this, so such a message is left out of the statistics.
            String msgSimpleName = msg.getClass().getSimpleName();
            if (msg instanceof StatusMessage) {
                this.messageType = msgSimpleName;
            } else if (msg instanceof CommandMessage) {
                if (msg instanceof CommandRequest) {
                    this.messageType = msgSimpleName + "-" + ((CommandRequest) msg).getBasicCommand().getCommand();
                } else {
                    this.messageType = msgSimpleName;
                }
            } else if (msg instanceof LogMessage) {
                this.messageType = msgSimpleName + "-" + ((LogMessage) msg).getLoggerName() + "-" + ((LogMessage) msg).getLevel();
            } else {
                throw new RuntimeException("Unknown message " + msg);
            }
        }

        /**
         * This compares the same three fields that hashCode combines, keeping the two consistent
         * for use as a map key.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Tags) {
                Tags t1 = (Tags) obj;
                return t1.bus.equals(bus) && t1.agentInfo.equals(agentInfo) && t1.messageType.equals(messageType);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return bus.hashCode() + 34 * agentInfo.hashCode() + 123 * messageType.hashCode();
        }

    }

    /**
     * Both maps are replaced, not cleared, by resetCounters. The inner per-key maps are plain
     * HashMaps, which holds up only because every access happens under counterLock.
     */
    private static Map<Tags, Integer> agentCountersMap = new ConcurrentHashMap<>();
    private static Map<Tags, Map<String, Accumulate>> tagsAccumMap = new ConcurrentHashMap<>();

    /**
     * A missing entry starts at 0 and is stored as 1 after the pre-increment.
     */
    private static void incrementAgentCounter(Tags tags) {
        try {
            // All accesses to agentCountersMap under lock so plain increment
            // will be safe.
            Integer agentCounter = agentCountersMap.get(tags);
            if (agentCounter == null) {
                agentCounter = 0;
            }
            agentCountersMap.put(tags, ++agentCounter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inner map and the Accumulate are created on first use. A value of 0, which MsgInfo uses
     * for some missing stages, is still accumulated.
     */
    private static void incrementAgentKeyAccumulator(Tags tags, String key, double value) {
        // -1 stands for a time that was not measured.
        if (value == -1) {
            return;
        }
        try {
            Map<String, Accumulate> keyAccumMap = tagsAccumMap.get(tags);
            if (keyAccumMap == null) {
                keyAccumMap = new HashMap<>();
                tagsAccumMap.put(tags, keyAccumMap);
            }
            Accumulate accum = keyAccumMap.get(key);
            if (accum == null) {
                accum = new Accumulate();
                keyAccumMap.put(key, accum);
            }
            accum.accumulate(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the message unchanged and only schedules the counting. The received timestamp is
     * taken when the worker runs the task, so it includes scheduler and queue delay on this side.
     */
    private class CommandBusCounterListener implements BusMessagePreProcessor {

        @Override
        public BusMessage preProcessMessage(BusMessage msg) {
            // The queue field is read inside the lock, so the task goes to whichever queue is
            // current at that moment.
            messageScheduler.schedule(() -> {
                synchronized (counterLock) {
                    commandQueue.add(() -> processBusMessage(Bus.COMMAND, msg, CCSTimeStamp.currentTime()));
                }
            }, 0, TimeUnit.NANOSECONDS);
            return msg;
        }

        @Override
        public Bus getBus() {
            return Bus.COMMAND;
        }
    }

    /**
     * Tags and MsgInfo are built outside the lock, including the serialization done for the size.
     * All twelve updates then happen in one locked section. After that, status messages get timing
     * logs, and command messages feed the open-exchange map.
     */
    private static void processBusMessage(Bus bus, BusMessage msg, CCSTimeStamp received) {
        try {
            AgentInfo agentInfo = msg.getOriginAgentInfo();
            Tags tags = new Tags(bus, agentInfo, msg);
            MsgInfo msgInfo = new MsgInfo(msg, received);
            synchronized (counterLock) {
                incrementAgentCounter(tags);
                incrementAgentKeyAccumulator(tags, "process_out", msgInfo.getOutboundProcessingTime());
                incrementAgentKeyAccumulator(tags, "creation_to_queue_out", msgInfo.getCreationToQueueTime());
                incrementAgentKeyAccumulator(tags, "queue_out", msgInfo.getOutgoingQueueTime());
                incrementAgentKeyAccumulator(tags, "queue_out_to_serialization", msgInfo.getQueueToSerializationTime());
                incrementAgentKeyAccumulator(tags, "serialization", msgInfo.getSerializationTime());
                incrementAgentKeyAccumulator(tags, "transfer", msgInfo.getNetworkTransferTime());
                incrementAgentKeyAccumulator(tags, "deserialization", msgInfo.getDeserializationTime());
                incrementAgentKeyAccumulator(tags, "deserialization_to_queue_in", msgInfo.getDeserializationToQueueTime());
                incrementAgentKeyAccumulator(tags, "queue_in", msgInfo.getIncomingQueueTime());
                incrementAgentKeyAccumulator(tags, "process_in", msgInfo.getQueueToReceiveTime());
                incrementAgentKeyAccumulator(tags, "transfer_total", msgInfo.getTotalTransferTime());
                incrementAgentKeyAccumulator(tags, "size", msgInfo.getSize());
            }
            if (msg instanceof StatusMessage) {
                if (!(msg instanceof StatusHeartBeat)) {
                    Level logLevel = Level.FINE;
                    // For example, a total transfer of 51 ms logs at INFO, while 50 ms stays at
                    // FINE.
                    if (msgInfo.getTotalTransferTime() > 50) {
                        logLevel = Level.INFO;
                    }
                    LOG_MSG.log(logLevel, "{0}\n{1}",
                            new Object[]{getMessageInfoStr(msgInfo), getMessageTimingInformation(msgInfo)});
                    LOG_MSG.log(Level.FINER, "{0}", msg);
                    if (msg instanceof StatusSubsystemData) {
                        StatusSubsystemData ssd = ((StatusSubsystemData) msg);
                        // Only image header keyword data containing a darkTime keyword gets the
                        // extra INFO timing report.
                        if ("ImageHeaderKeywords".equals(ssd.getDataKey())) {
                            ImageHeaderKeywords keywords = (ImageHeaderKeywords) ssd.getObject().getValue();
                            Map<String, Serializable> headerMap = keywords.getKeywords();
                            if (headerMap.containsKey("darkTime")) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("DarkTime msg : \n");
                                sb.append(getMessageTimingInformation(msgInfo));
                                LOG_MSG.log(Level.INFO, "{0}", sb.toString());
                            }
                        }
                    }
                }
            } else if (msg instanceof CommandMessage) {
                CommandMessage cmdMsg = (CommandMessage) msg;
                UUID corrId = cmdMsg.getCorrelationId();
                // Old and new command workers can run at the same time while resetCounters retires
                // the old ones. That is why the map uses its own monitor.
                synchronized (commands) {
                    if (cmdMsg instanceof CommandRequest) {
                        commands.put(corrId, new CommandMsg(msgInfo));
                    } else if (msg instanceof CommandAck) {
                        CommandMsg existingMsg = commands.get(corrId);
                        if (existingMsg != null) {
                            existingMsg.setAck(msgInfo);
                        }
                    } else if (msg instanceof CommandNack || msg instanceof CommandResult) {
                        CommandMsg existingMsg = commands.remove(corrId);
                        if (existingMsg != null) {
                            existingMsg.logCommandMsg(msgInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same hand-off as for commands, targeting the log queue.
     */
    private class LogBusCounterListener implements BusMessagePreProcessor {

        @Override
        public Bus getBus() {
            return Bus.LOG;
        }

        @Override
        public BusMessage preProcessMessage(BusMessage msg) {
            messageScheduler.schedule(() -> {
                synchronized (counterLock) {
                    logQueue.add(() -> processBusMessage(Bus.LOG, msg, CCSTimeStamp.currentTime()));
                }
            }, 0, TimeUnit.NANOSECONDS);
            return msg;
        }
    }

    /**
     * Same hand-off as for commands, targeting the status queue.
     */
    private class StatusBusCounterListener implements BusMessagePreProcessor {

        @Override
        public Bus getBus() {
            return Bus.STATUS;
        }

        @Override
        public BusMessage preProcessMessage(BusMessage msg) {
            messageScheduler.schedule(() -> {
                synchronized (counterLock) {
                    statusQueue.add(() -> processBusMessage(Bus.STATUS, msg, CCSTimeStamp.currentTime()));
                }
            }, 0, TimeUnit.NANOSECONDS);
            return msg;
        }
    }

    /**
     * Measures the Java-serialized form in kilobytes of 1000 bytes, so 2500 bytes gives 2.5. Any
     * IOException, including a non-serializable object, gives 0.
     */
    public static double sizeOf(Serializable object) {

        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteOutputStream)) {
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
        } catch (IOException ieo) {
            return 0;
        }
        return byteOutputStream.toByteArray().length / 1000.;
    }

    /**
     * Runs queued tasks in order until it takes a DoneWork marker, which it never runs. An
     * interrupt or an exception escaping a task ends the loop with a printed stack trace.
     */
    private class MyQueueWorker extends Thread {

        private final BlockingQueue<Runnable> queue;

        public MyQueueWorker(BlockingQueue<Runnable> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Runnable r = queue.take();
                    if (r instanceof DoneWork) {
                        return;
                    } else {
                        r.run();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Marker recognized by its type alone. run throws so that the marker is never meant to be
     * executed.
     */
    private class DoneWork implements Runnable {

        @Override
        public void run() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Derives per-stage durations in milliseconds from the timestamps carried by the message. Some
     * stages fall back to 0 when a timestamp is missing and are accumulated, while the stages set
     * to -1 are skipped by the accumulators.
     */
    private static class MsgInfo {

        private final BusMessage msg;
        private final long totalTransferTime; // time from send to receive according to the system clock
        private final long networkTransferTime;
        private final long outboundProcessingTime;
        private final long inboundProcessingTime;
        private final long serializationTime;
        private final long deserializationTime;
        private final long outgoingQueueTime;
        private final long incomingQueueTime;
        private final long creationToQueueTime;
        private final long deserializationToQueueTime;
        private final long queueToSerializationTime;
        private final long queueToReceiveTime;
        private final CCSTimeStamp received;
        private double size;

        MsgInfo(BusMessage msg, CCSTimeStamp received) {
            this.msg = msg;
            this.received = received;
            // The end point is the worker's received time, so this includes local scheduling and
            // queue delay on top of transport.
            this.totalTransferTime = Duration.between(msg.getCCSTimeStamp().getUTCInstant(), received.getUTCInstant()).toMillis();
            this.networkTransferTime = msg.getTransferDuration() != null ? msg.getTransferDuration().toMillis() : 0;
            // Outbound processing runs from creation to serialization, and is 0 when no
            // serialization time is present.
            this.outboundProcessingTime = msg.getSerializationTime() != null ? Duration.between(msg.getCCSTimeStamp().getUTCInstant(), msg.getSerializationTime().getUTCInstant()).toMillis() : 0;
            if (msg.getDoneDeSerializationTime() != null) {
                this.inboundProcessingTime = Duration.between(msg.getDoneDeSerializationTime().getUTCInstant(), received.getUTCInstant()).toMillis();
            } else {
                // A missing serialization or deserialization timestamp is recorded as -1, which the
                // accumulators skip.
                this.inboundProcessingTime = -1;
            }
            if (msg.getSerializationDuration() != null) {
                this.serializationTime = msg.getSerializationDuration().toMillis();
            } else {
                this.serializationTime = -1;
            }
            if (msg.getDeserializationDuration() != null) {
                this.deserializationTime = msg.getDeserializationDuration().toMillis();
            } else {
                this.deserializationTime = -1;
            }
            // Each queue time needs both its in and out stamps, and falls back to 0 otherwise.
            this.outgoingQueueTime = msg.getOutgoingQueueInTimeStamp() != null && msg.getOutgoingQueueOutTimeStamp() != null
                    ? Duration.between(msg.getOutgoingQueueInTimeStamp().getUTCInstant(), msg.getOutgoingQueueOutTimeStamp().getUTCInstant()).toMillis() : 0;
            this.incomingQueueTime = msg.getIncomingQueueInTimeStamp() != null && msg.getIncomingQueueOutTimeStamp() != null
                    ? Duration.between(msg.getIncomingQueueInTimeStamp().getUTCInstant(), msg.getIncomingQueueOutTimeStamp().getUTCInstant()).toMillis() : 0;
            // These give -1 when a timestamp they need is missing.
            this.creationToQueueTime = msg.getOutgoingQueueInTimeStamp() != null
                    ? Duration.between(msg.getCCSTimeStamp().getUTCInstant(), msg.getOutgoingQueueInTimeStamp().getUTCInstant()).toMillis() : -1;
            this.queueToSerializationTime = msg.getOutgoingQueueOutTimeStamp() != null && msg.getSerializationTime() != null
                    ? Duration.between(msg.getOutgoingQueueOutTimeStamp().getUTCInstant(), msg.getSerializationTime().getUTCInstant()).toMillis() : -1;
            if (msg.getDoneDeSerializationTime() != null && msg.getIncomingQueueInTimeStamp() != null) {
                this.deserializationToQueueTime = Duration.between(msg.getDoneDeSerializationTime().getUTCInstant(), msg.getIncomingQueueInTimeStamp().getUTCInstant()).toMillis();
            } else {
                this.deserializationToQueueTime = -1;
            }
            // Runs from leaving the incoming queue to the worker's received time, or -1 without
            // the queue-out stamp.
            this.queueToReceiveTime = msg.getIncomingQueueOutTimeStamp() != null
                    ? Duration.between(msg.getIncomingQueueOutTimeStamp().getUTCInstant(), received.getUTCInstant()).toMillis() : -1;
            this.size = sizeOf(msg);
            // Status messages exclude their state bundle from the size, so a 4.2 KB message
            // carrying a 1.5 KB state reports 2.7 KB.
            if (msg instanceof StatusMessage) {
                StateBundle sb = ((StatusMessage) msg).getState();
                this.size = this.size - sizeOf(sb);
            }
        }

        public long getTotalTransferTime() {
            return totalTransferTime;
        }

        public long getNetworkTransferTime() {
            return networkTransferTime;
        }

        public long getOutboundProcessingTime() {
            return outboundProcessingTime;
        }

        /**
         * Shown in the timing report, but not among the accumulated keys.
         */
        public long getInboundProcessingTime() {
            return inboundProcessingTime;
        }

        public long getSerializationTime() {
            return serializationTime;
        }

        public long getDeserializationTime() {
            return deserializationTime;
        }

        public double getSize() {
            return size;
        }

        public long getOutgoingQueueTime() {
            return outgoingQueueTime;
        }

        public long getIncomingQueueTime() {
            return incomingQueueTime;
        }

        public CCSTimeStamp getReceivedTimestamp() {
            return received;
        }

        public long getCreationToQueueTime() {
            return creationToQueueTime;
        }

        public long getQueueToSerializationTime() {
            return queueToSerializationTime;
        }

        public long getDeserializationToQueueTime() {
            return deserializationToQueueTime;
        }

        public long getQueueToReceiveTime() {
            return queueToReceiveTime;
        }

    }

    /**
     * One open command exchange: the request's info plus the ack's info once one arrives.
     */
    private static class CommandMsg {

        private final MsgInfo msgInfo;
        private MsgInfo ack;

        CommandMsg(final MsgInfo msgInfo) {
            this.msgInfo = msgInfo;
        }

        void setAck(final MsgInfo ack) {
            this.ack = ack;
        }

        /**
         * Total execution runs from the request's creation stamp to the final reply's received
         * time. A result received 120 ms after creation logs "Total Command Execution: 120 ms" at
         * INFO, since it exceeds 50 ms. The ack line appears only when an ack was seen.
         */
        void logCommandMsg(MsgInfo finalReply) {
            long totalCmdExecution = Duration.between(msgInfo.msg.getCCSTimeStamp().getUTCInstant(), finalReply.received.getUTCInstant()).toMillis();
            Level logLevel = Level.FINE;
            if (totalCmdExecution > 50) {
                logLevel = Level.INFO;
            }
            if (ack != null) {
                LOG_MSG.log(logLevel, "{0}\n{1}\n{2}\n{3}",
                        new Object[]{getMessageInfoStr(msgInfo), getMessageInfoStr(ack),
                            getMessageInfoStr(finalReply), "Total Command Execution: " + totalCmdExecution + " ms"});
            } else {
                LOG_MSG.log(logLevel, "{0}\n{1}\n{2}",
                        new Object[]{getMessageInfoStr(msgInfo), getMessageInfoStr(finalReply),
                            "Total Command Execution: " + totalCmdExecution + " ms"});
            }
        }
    }

    /**
     * One-line summary with transfer time and size. A reply that is none of the three known kinds
     * gets the header "unknown", and message types other than command and status messages give an
     * empty string.
     */
    private static String getMessageInfoStr(MsgInfo msgInfo) {
        BusMessage msg = msgInfo.msg;
        if (msg instanceof CommandRequest) {
            CommandRequest request = (CommandRequest) msg;
            return "Command Request to " + request.getDestination() + " from " + request.getOriginAgentInfo().getName() + ": " + request.getBasicCommand().getCommand()
                    + " (" + msgInfo.getTotalTransferTime() + " ms, " + msgInfo.getSize() + " Kb)";
        } else if (msg instanceof CommandReply) {
            String header = "unknown";
            if (msg instanceof CommandAck) {
                header = "Command Ack";
            } else if (msg instanceof CommandNack) {
                header = "Command Nack";
            } else if (msg instanceof CommandResult) {
                header = "Command Result";
            }
            return header + ": (" + msgInfo.getTotalTransferTime() + " ms, " + msgInfo.getSize() + " Kb)";
        } else if (msg instanceof StatusMessage) {
            return "Status " + msg.getClass().getSimpleName() + " from " + msg.getOriginAgentInfo().getName() + ": (" + msgInfo.getTotalTransferTime()
                    + " ms, " + msgInfo.getSize() + " Kb)";
        }
        return "";
    }

    /**
     * Indented report that nests the stages under outgoing and incoming processing. Missing stages
     * show their raw 0 or -1.
     */
    private static String getMessageTimingInformation(MsgInfo msgInfo) {
        StringBuilder sb = new StringBuilder("Message timing (ms)\n");
        sb.append("\tTotal transfer time ").append(msgInfo.getTotalTransferTime()).append("\n");
        sb.append("\tOutgoing Processing ").append(msgInfo.getOutboundProcessingTime()).append("\n");
        sb.append("\t\tCreation to queue ").append(msgInfo.getCreationToQueueTime()).append("\n");
        sb.append("\t\tOutgoing queue ").append(msgInfo.getOutgoingQueueTime()).append("\n");
        sb.append("\t\tOutgoing queue to serialization ").append(msgInfo.getQueueToSerializationTime()).append("\n");
        sb.append("\t\tSerialization ").append(msgInfo.getSerializationTime()).append("\n");
        sb.append("\tNetwork Transfer ").append(msgInfo.getNetworkTransferTime()).append("\n");
        sb.append("\tIncoming Processing ").append(msgInfo.getInboundProcessingTime()).append("\n");
        sb.append("\t\tDeserialization ").append(msgInfo.getDeserializationTime()).append("\n");
        sb.append("\t\tDeserialization to incoming queue ").append(msgInfo.getDeserializationToQueueTime()).append("\n");
        sb.append("\t\tIncoming queue ").append(msgInfo.getIncomingQueueTime()).append("\n");
        sb.append("\t\tIncoming queue to processing ").append(msgInfo.getQueueToReceiveTime()).append("\n");
        return sb.toString();
    }
}
